/*
 * Shows a picture of the selected binding style, centred in a fixed-size panel with a thin frame
 * drawn around it. setBindingType changes the field that paintComponent reads, so the new choice
 * appears the next time the panel is painted.
 */
package sb.ui.print;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import sb.model.Binding;
import sb.util.bundle.LocaleBundle;

public class BindingPreview extends JPanel {

	/**
	 * Each instance loads all four icons from the locale bundle when it is created; paintComponent
	 * only ever picks the magazine or perfect one.
	 */
	private ImageIcon foldBinding = LocaleBundle.loadImageIcon("dlg.Print.FoldBinding");
	private ImageIcon bookBinding = LocaleBundle.loadImageIcon("dlg.Print.BookBinding");
	private ImageIcon magazineBinding = LocaleBundle.loadImageIcon("dlg.Print.MagazineBinding");
	private ImageIcon perfectBinding = LocaleBundle.loadImageIcon("dlg.Print.PerfectBinding");
	private Binding bindingType = Binding.SADDLE;

	/**
	 * The same object is returned by both size getters, so layouts see 140 by 90 as both the
	 * minimum and the preferred size.
	 */
	protected final Dimension dimension = new Dimension(140, 90);
	
	BindingPreview() {
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		ImageIcon currentImg;
		// SADDLE shows the magazine picture; PERFECT and every other value show the
		// perfect-binding picture.
		if (bindingType == Binding.SADDLE) {
			currentImg = magazineBinding;
		} else if (bindingType == Binding.PERFECT) {
			currentImg = perfectBinding;
		} else {
			currentImg = perfectBinding;
		}

		// x and y start at -20 and keep that value unless the panel is larger than the icon along
		// that axis. For example, a width of 140 with a 100-pixel icon centres it at x = 20.
		Rectangle paintRect = new Rectangle(-20, -20, currentImg.getIconWidth(), currentImg.getIconHeight());

		if (getWidth() > paintRect.width) {
			paintRect.x = (getWidth() - paintRect.width) / 2;
		}
		if (getHeight() > paintRect.height) {
			paintRect.y = (getHeight() - paintRect.height) / 2;
		}

		// Draw the image centered, with a frame around it
		g.drawImage(currentImg.getImage(), paintRect.x, paintRect.y, null);
		g.drawRect(paintRect.x, paintRect.y, currentImg.getImage().getWidth(this), currentImg.getImage().getHeight(this));
	}

	public Dimension getMinimumSize() {
		return dimension;
	}

	public Dimension getPreferredSize() {
		return dimension;
	}

	public Binding getBindingType() {
		return bindingType;
	}

	public void setBindingType(Binding bindingType) {
		this.bindingType = bindingType;
	}
	
	
}

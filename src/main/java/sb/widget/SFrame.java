/*
 * A JFrame base class whose localizing constructor loads the title text, localizes the frame and
 * sets a platform-specific icon when one loads. Every setSize call recenters the frame on the
 * screen. Help key bindings are installed only when installDefaultActions is called explicitly,
 * since neither constructor calls it.
 */
package sb.widget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import sb.ui.action.HelpAction;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

public class SFrame extends JFrame{

	public SFrame() {
		super();
	}
	
	public SFrame(Locale local, String id) {
		super();
		localize(local, id);
	}
	
	/**
	 * delegates to the superclass implementation
	 */
	public void setRootPane(JRootPane jrp) {
		super.setRootPane(jrp);
	}

	/**
	 * set the size and calls center()
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// The frame is recentered on every resize, using the width and height just set.
		center();
	}
	
	protected void center(){
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (dim.width - getWidth()) / 2;
		// For example, an 800x600 frame on a 1920x1080 screen is placed at (560, 240).
		int y = (dim.height - getHeight()) / 2;
		setLocation(x,y);
	}
	
	/**
	 * localize the frame - load title, set title and localize contents
	 */
	private void localize(Locale local, String id) {
		if (id != null) {
			String titleText = LocaleBundle.loadText(id);
			setTitle(titleText);
		}
		ComponentLocalizer.localize(this, local);
		ImageIcon icon;
		// Mac uses its own icon resource. If the icon fails to load, the default frame icon stays.
		if (Platform.isMac()) {
			icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon.mac");
		}
		else {
			icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon");
		}
		if (icon != null) {
			setIconImage(icon.getImage());
		}
	}
	
	protected static void setHotKeys(JLabel lbl, String key, Component comp) {
		LocaleBundle.setHotKeySafe(lbl, key) ;
		lbl.setLabelFor(comp);
	}
	
	/**
	 * Installs default actions into the frame content pane
	 */
	public void installDefaultActions() {
		JComponent contentPane = (JComponent) getContentPane();
		InputMap inputMap = 
			contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		contentPane.getActionMap().put("Help", HelpAction.getInstance());
		if (Platform.isMac()) {
			// On Mac, Help is Cmd+Shift+/, and on other platforms it is F1. No Escape binding is
			// added, unlike in SDialog.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "Help");
		}
		else {		
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "Help");
		}
	}
}

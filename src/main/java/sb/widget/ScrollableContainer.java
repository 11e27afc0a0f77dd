/*
 * Lays a left-aligned row of components inside a viewport between two arrow buttons. The buttons
 * show only while the row's preferred width exceeds the viewport width. Each click shifts the view
 * by a fixed step, clamped to the row's ends. Resizing and adding components both rerun the
 * visibility check.
 */
package sb.widget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A row of components with arrow buttons that scroll it when it is wider than the space given.
 */
public class ScrollableContainer extends JPanel implements ActionListener {

	private static final int STEP = 40;

	/**
	 * Zero gaps make the preferred width exactly the sum of the children's widths, which the
	 * scroll limits rely on.
	 */
	private final JPanel container = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private final JViewport viewport = new JViewport();
	private final JButton btnLeft = new BasicArrowButton(SwingConstants.WEST);
	private final JButton btnRight = new BasicArrowButton(SwingConstants.EAST);

	public ScrollableContainer() {
		super(new BorderLayout());
		viewport.setView(container);
		add(btnLeft, BorderLayout.WEST);
		add(viewport, BorderLayout.CENTER);
		add(btnRight, BorderLayout.EAST);
		btnLeft.addActionListener(this);
		btnRight.addActionListener(this);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				refreshButtons();
			}
		});
		refreshButtons();
	}

	public Container getContainer() {
		return container;
	}

	public void addComponent(Component comp) {
		container.add(comp);
		container.revalidate();
		refreshButtons();
	}

	/**
	 * Shows the arrow buttons only while the row does not fit.
	 */
	public void refreshButtons() {
		// A zero viewport width means the panel has not been laid out yet. No buttons show then,
		// and the first resize decides.
		boolean scroll = container.getPreferredSize().width > viewport.getWidth()
				&& viewport.getWidth() > 0;
		btnLeft.setVisible(scroll);
		btnRight.setVisible(scroll);
		if (!scroll) {
			// Returning to the origin stops a row that now fits from staying scrolled past its
			// start.
			viewport.setViewPosition(new Point(0, 0));
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Example: a row 500 wide in a 300-wide viewport gives max 200. From x 180, a right click
		// gives 220, which is clamped to 200. A left click from 20 gives -20, which is clamped to
		// 0.
		int max = Math.max(0, container.getPreferredSize().width - viewport.getWidth());
		int x = viewport.getViewPosition().x + (e.getSource() == btnLeft ? -STEP : STEP);
		viewport.setViewPosition(new Point(Math.max(0, Math.min(max, x)), 0));
	}
}

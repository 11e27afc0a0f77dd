/*
 * A JDialog base class whose constructors that take a title id localize the dialog with the
 * current LocaleManager locale. Those constructors then bind keyboard actions on the content pane:
 * Escape to close, a platform-specific Help key and, on Mac, Enter to click the initial default
 * button. modalResult starts as CANCEL_OPTION and the Escape action resets it to that. Subclasses
 * set it and callers read it through getModalResult after the dialog closes. Static helpers set
 * label and button hot keys, equalize component sizes and build titled etched borders.
 */
package sb.widget;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import sb.ui.action.HelpAction;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

public class SDialog extends JDialog{	
	protected int modalResult = JOptionPane.CANCEL_OPTION;
	
	/**
	 * The no-argument constructor skips init, so it gets no localization and no default key
	 * bindings.
	 */
	public SDialog() {
		super();
	}
	
	public SDialog(Dialog owner, String titleId, boolean modal) {
		super(owner, "", modal);
		init(titleId);
	}
	
	public SDialog(Frame frame, String titleId, boolean modal) {
		super(frame, "", modal);
		init(titleId);
	}
	
	private void init(String titleId) {
		// Localization runs first, then the key bindings are installed on the content pane.
		localize(LocaleManager.getLocale(), titleId);
		installDefaultActions();
	}
	
	public void localize(Locale locale, String titleId) {
		if (titleId != null) {
			setTitle(LocaleBundle.loadText(titleId));
		}
		ComponentLocalizer.localize(this, locale);
	}
	
	public void center() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The result depends on the current size, so call this after pack or setSize. For example,
		// a 400x300 dialog on a 1920x1080 screen lands at (760, 390).
		int x = (dim.width - getWidth()) / 2;
		int y = (dim.height - getHeight()) / 2;
		setLocation(x,y);
	}
	
	public static void setHotKeys(JLabel lbl, String key, Component comp) {
		LocaleBundle.setHotKeySafe(lbl, key) ;
		lbl.setLabelFor(comp);
	}
	
	public static void setHotKeys(AbstractButton button, String key) {
		LocaleBundle.setHotKeySafe(button, key) ;
	}
	
	public void installDefaultActions() {
		JComponent contentPane = (JComponent) getContentPane();
		// WHEN_IN_FOCUSED_WINDOW makes these keys work whichever child has focus.
		InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = contentPane.getActionMap();

		//Escape window action
		actionMap.put("Close", new CloseWindowAction());
		//Help action
		actionMap.put("Help", HelpAction.getInstance());
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		
		// Mac hotkeys
		if (Platform.isMac()) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "Help");
			
			InputMap focusedInputMap = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			// Enter is bound in both the ancestor map and the window map, so the action runs
			// whether or not focus is inside the content pane.
			focusedInputMap.put(ks, "Enter");
			inputMap.put(ks, "Enter");
			actionMap.put("Enter", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// The button comes from the root pane's "initialDefaultButton" client
					// property. If that property is unset, Enter does nothing here.
					JButton initialDefault = (JButton)getRootPane().getClientProperty("initialDefaultButton");
					if (initialDefault != null) {
						// The button is shown pressed for 20 ms before the click fires.
						initialDefault.doClick(20);
					}
				}
			});
		}
		// Windows/Linux hotkeys
		else { 
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "Help");
		}
	}
	
	public int getModalResult() {
		return modalResult;
	}
	
	// close window action class
	private class CloseWindowAction extends AbstractAction {
		private static final long serialVersionUID = -7884855091568281885L;

		CloseWindowAction() {
			
		}
		
		/**
		 * handle "escape" button event. Close window.
		 */
		public void actionPerformed(ActionEvent e) {
			// Escape always reports a cancel, even if a subclass had already set another result.
			modalResult = JOptionPane.CANCEL_OPTION;
			dispose();
		}
	}
	
	/**
	 * Align passed components so that they have the same dimensions 
	 */
	public static void alignSizes(JComponent[] comps) {
		int maxWidth = 0;
		int maxHeight = 0;
		
		// The first pass finds the largest preferred width and height across all components. An
		// empty array changes nothing.
		for (int i = 0; i < comps.length; i++) {
			Dimension dim = comps[i].getPreferredSize();
			if (maxWidth < dim.width) {
				maxWidth = dim.width;
			}
			if (maxHeight < dim.height) {
				maxHeight = dim.height;
			}
		}
		
		Dimension dim = new Dimension(maxWidth, maxHeight);
		// Each component is pinned to the shared size through its preferred, minimum and maximum
		// sizes. For example, buttons of 60x20 and 80x24 both become 80x24.
		for (int i = 0; i < comps.length; i++) {
			comps[i].setPreferredSize(dim);
			comps[i].setMinimumSize(dim);
			comps[i].setMaximumSize(dim);
		}
	}
	
	public static Border getTitledBorder(String titleID) {
		return new TitledBorder(new EtchedBorder(), LocaleBundle.loadText(titleID));
	}
}

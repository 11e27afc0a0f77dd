package sb.widget;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;

import sb.model.Units;
import sb.ui.action.SBAction;
import sb.ui.action.ToolbarDoubleButtonHighlighterListener;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.SEditorPane;
import sb.util.bundle.LocaleBundle;

/**
 * Factory for Java Swing widgets.
 * All the widgets created by this factory contain
 * infrastructure that supports localization automatically.
 */
public class BaseWidgetFactory {
	/**
	 * Locale applied to every widget this factory creates; it is read at creation time, so
	 * setLocale affects only widgets made afterwards.
	 */
	private Locale locale;
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public BaseWidgetFactory(Locale locale) {
		setLocale(locale);
	}
	
	public BevelBorder getBevelBorder(String id, int bevelType) {
		return new BevelBorder(bevelType);
	}
	
	public Box getBox(int axis) {
		Box result = new Box(axis);
		ComponentLocalizer.localize(result, locale);
		return result;
	}

	public JButton getButton(String id) {
		JButton result = new JButton();
		AbstractButtonLocalizer.localize(result, locale, id);
		// On Mac the button is made non-opaque, so the platform look paints it instead of a filled
		// background.
		if (Platform.isMac()) {
			result.setOpaque(false);
		}
		return result;
	}
	
	public JButton getTextButton(String id) {
		JButton result = new JButton();
		AbstractButtonLocalizer.localizeText(result, locale, id);
		if (Platform.isMac()) {
			result.setOpaque(false);
		}
		return result;
	}
	
	public JButton getButton() {
		JButton result = new JButton();
		// A null id localizes the button without assigning any resource text or name.
		AbstractButtonLocalizer.localize(result, locale, null);
		if (Platform.isMac()) {
			result.setOpaque(false);
		}
		return result;
	}
	
	public JButton getOkButton() {
		JButton result = getButton();
		// Text comes from a fixed resource key, applied after getButton so it replaces the empty
		// localization.
		AbstractButtonLocalizer.localizeText(result, locale, "btn.Default.Ok");	
		return result;
	}

	public JButton getCancelButton() {
		JButton result = getButton();
		AbstractButtonLocalizer.localizeText(result, locale, "btn.Default.Cancel");	
		return result;
	}

	public JButton getButton(Action action) {
		JButton result = new JButton();
		// A null action leaves a plain button; the instanceof check below is also false for null,
		// so no hot key is set.
		if (action != null) {
			result.setAction(action);
		}
		if (action instanceof SBAction) {
			String key = ((SBAction) action).getActionKey();
			if (key != null) {
				LocaleBundle.setHotKeySafe(result, key);
			}
		}
		if (Platform.isMac()) {
			result.setOpaque(false);
		}
		return result;
	}

    // resets the scroll bar cursor to the default one when the mouse moves over it
    static MouseMotionListener cursorRestorer = new MouseMotionAdapter() {
        // Shared by every scroll pane from this factory; it assumes the event source is a
        // JScrollBar and would throw ClassCastException on any other component.
        public void mouseMoved(MouseEvent e) {
        	final JScrollBar srcBar = (JScrollBar)e.getSource();        	
        	srcBar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    };
	
	public JButton getToolbarButton(String id) {
		JButton result = new JButton();
		AbstractButtonLocalizer.localize(result, locale, id);
		// The id serves both as the localization key and as the icon resource key.
		result.setIcon(LocaleBundle.loadImageIcon(id));
		// Zero margins keep toolbar buttons tight around their icons.
		result.setMargin(new Insets(0, 0, 0, 0));
		return result;
	}
	
	public JButton getToolbarButton(Action action) {
		JButton result = new JButton();
		ComponentLocalizer.localize(result, locale);
		result.setAction(action);

		if (action instanceof SBAction) {
			String key = ((SBAction) action).getActionKey();
			if (key != null) {
				LocaleBundle.setHotKeySafe(result, key);
			}
			result.setName((String)action.getValue("id"));			
		}
		result.setMargin(new Insets(0, 0, 0, 0));
		
		// Once the action supplies an icon, its text is dropped so the toolbar shows the icon
		// only.
		if (result.getIcon() != null) {
			result.setText(null);
		}
		
		return result;
	}
	
	public JToggleButton getToolbarToggleButton(String id){
		JToggleButton result = new JToggleButton();
		AbstractButtonLocalizer.localize(result,locale,id);
		result.setIcon(LocaleBundle.loadImageIcon(id));
		result.setMargin(new Insets(0,0,0,0));
		return result;
	}
	
	public JToggleButton getToolbarToggleButton(Action action){
		JToggleButton result=new JToggleButton();
		ComponentLocalizer.localize(result,locale);
		result.setAction(action);
		if (action instanceof SBAction) {
			String key=((SBAction)action).getActionKey();
			if (key!=null){
				LocaleBundle.setHotKeySafe(result, key);
			}
			result.setName((String)action.getValue("id"));
		}
		// The text is cleared only after setAction has installed the action's icon; checking
		// earlier would always see no icon.
		if (result.getIcon()!=null){
			result.setText(null);
		}
		result.setMargin(new Insets(0,0,0,0));
		return result;
	}

	public JCheckBox getCheckBox(String id) {
		JCheckBox result = new JCheckBox();
		AbstractButtonLocalizer.localizeText(result, locale, id);
		return result;
	}
	
	/**
	 * @param id - resource id of the name of the menu (!can't be null!)
	 * @return - created checkbox menu item
	 */
	public JCheckBoxMenuItem getCheckBoxMenuItem(String id){
		// The id is passed as the initial text, so a missing translation still leaves a visible
		// label; a null id is not supported.
		JCheckBoxMenuItem result = new JCheckBoxMenuItem(id);
		result.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		AbstractButtonLocalizer.localizeText(result, locale, id);
		return result;
	}

	public JCheckBoxMenuItem getCheckBoxMenuItem(Action action) {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem(action);
		result.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		if (action != null) {
			// Any non-null action is cast to SBAction here, so passing another Action type throws
			// ClassCastException.
			AbstractButtonLocalizer.localizeText(result, locale,	((SBAction) action).getActionKey());
		}
		return result;
	}
	
	/**
	 * Create a localized <code>JComboBox</code>.
	 */
	public JComboBox getComboBox(){
		JComboBox result=new SComboBox();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	/**
	 * Create an HTML <code>JEditorPane</code>.
	 * @param id
	 * @return editorPaneWithImages
	 */
	public JEditorPane getEditorPane(String id){
		return new SEditorPane(locale, id);
	}
	
	public JEditorPane getEditorPane(){
		return new SEditorPane(locale, null);
	}
	
	/**
	 * Create a <code>JFrame</code> and modify component name 
	 */
	public JFrame getFrame(String id){
		return new SFrame(locale, id);
	}
	
	/**
	 * Create a text <code>JLabel</code> with given name and set its icon
	 * @param id - label name
	 * @return - label with icon
	 */
	public JLabel getIconLabel(String id){
		// Icon is looked up by the same id as the text, on top of the name, text and hot key set
		// by getTextLabel.
		JLabel result = getTextLabel(id);
		result.setIcon(LocaleBundle.getImageIcon(id));
		return result;
	}

	/**
	 * creates an empty label which name is not set to resource identifier
	 */
	public JLabel getTextLabel(){
		JLabel result = new JLabel();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	/**
	 * Create a label with localized component name and text.
	 * If the result is to contain an icon use getIconLabel().
	 * @param id - label name
	 * @return - label with text 
	 */
	public JLabel getTextLabel(String id){
		JLabel result = getTextLabel();
		// Name is set after localize so the component keeps the resource id as its name.
		result.setName(id);
		result.setText(LocaleBundle.getText(id));
		LocaleBundle.setHotKeySafe(result, id);
		return result;
	}
	
	/**
	 * Create an empty label which name is not set to resource id.
	 */
	public JLabel getLabel(){
		JLabel result = new JLabel();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	/**
	 * Create a <code>JList</code> of an unspecified type with given name 
	 * @param id - list resource name
	 * @return - created list
	 */
	public JList getList(String id){
		JList result = new JList();
		result.setName(id);
		ComponentLocalizer.localize(result, locale);
		return result;
	}

	/**
	 * Create a non-focusable <code>JMenu</code> with localized text and an 11pt SansSerif font. 
	 */
	public JMenu getMenu(String id){
		JMenu result = new JMenu();
		result.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		AbstractButtonLocalizer.localizeText(result, locale, id);
		result.setFocusable(false);
		return result;
	}
	
	/**
	 * Create a non-focusable <code>JMenuItem</code> with localized text and an 11pt SansSerif font
	 * @param id
	 * @return jMenuItem
	 */
	public JMenuItem getMenuItem(String id) {
		JMenuItem result = new JMenuItem();
		AbstractButtonLocalizer.localizeText(result, locale, id);
		result.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		result.setFocusable(false);
		return result;
	}

	/**
	 * Create <code>JMenuItem</code> with text, which id is set in action
	 * @param action - the item action; localized only if it is an SBAction
	 * @return jMenuItem
	 */
	public JMenuItem getMenuItem(Action action) {
		JMenuItem result = new JMenuItem(action);
		result.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		result.setFocusable(false);
		// Items from other Action types keep the action's own text and get no name.
		if (action != null && action instanceof SBAction) {
			AbstractButtonLocalizer.localizeText(result, locale, ((SBAction)action).getActionKey());
			result.setName((String)action.getValue("id"));
		}
		// Icon is always cleared, even if the action provides one, so menu items stay text-only.
		result.setIcon(null);
		return result;
	}
	
	/**
	 * Create a <code>JPanel</code>.
	 * @return panel
	 */
	public JPanel getPanel() {
		JPanel result = new JPanel();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	/**
	 * Create a <code>JPasswordField</code>
	 * @param id - Resource identifier for localized password field text. Might be null.
	 * @return textField
	 */
	public JPasswordField getPasswordField(String id){
		JPasswordField result = new JPasswordField();
		if (id != null){
			result.setText(LocaleBundle.getText(id));
		}
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	/**
	 * Create a popup menu localized according to locale
	 * @return popup menu
	 */
	public JPopupMenu getPopupMenu() {
		JPopupMenu result = new JPopupMenu();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	public JProgressBar getProgressBar() {
		JProgressBar result = new JProgressBar();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	public JRadioButton getRadioButton(String id) {
		JRadioButton result = new JRadioButton();
		AbstractButtonLocalizer.localizeText(result, locale, id);
		return result;
	}
	
	public JScrollPane getScrollPane(Component component) {
		JScrollPane result = new JScrollPane(component);
		ComponentLocalizer.localize(result, locale);
		// Only the vertical bar gets the cursor restorer; the horizontal bar keeps whatever cursor
		// it inherits.
		result.getVerticalScrollBar().addMouseMotionListener(cursorRestorer);
		return result;
	}
		
	public JSpinner getSpinner(){
		return new SSpinner(locale);
	}

	/**
	 * Create a <code>JTabbedPane</code>
	 * @return tabbedPane
	 */
	public JTabbedPane getTabbedPane() {
		JTabbedPane result = new JTabbedPane();
		ComponentLocalizer.localize(result, locale);
		return result;
	}
	
	public JTable getTable(){
		// Uses the global LocaleManager locale rather than this factory's locale.
		return new STable(LocaleManager.getLocale(), null);
	}
	
	public JTextArea getTextArea(String id){
		return new STextArea(locale, id);
	}
	
	/**
	 * Create a text area with associated locale.
	 * It is recommended to use this text area if there is a need
	 * to set its text to resource id or to get it's resource name.
	 * @return textArea
	 */
	public JTextArea getTextArea(){
		return new STextArea(locale);
	}
	
	/**
	 * Create a <code>JTextField</code>.
	 * @param id - Resource identifier for this field.
	 * @return textField
	 */
	public JTextField getTextField(String id) {
		JTextField result = getTextField();
		// A hot key found for the id becomes the field's focus accelerator; a null result leaves
		// none.
		Character hotkey = LocaleBundle.getHotKey(id);
	    if (hotkey != null) {
	      result.setFocusAccelerator((hotkey).charValue());
	    }
	    result.setText(LocaleBundle.getText(id));
	    return result;
	}
	
	/**
	 * Creates a text field localized according to locale 
	 */
	public JTextField getTextField(){
		JTextField result=new JTextField();
		ComponentLocalizer.localize(result, locale);
		return result;
	}

	/**
	 * Create a text pane is localized according to locale, text is set to value of corresponding bundle
	 */
	public JTextPane getTextPane(String id){
		JTextPane result=new JTextPane();
		ComponentLocalizer.localize(result, locale);
		result.setText(LocaleBundle.getText(id));
		return result;
	}
	
	/**
	 * Create a toggle button is localized according to locale, text is also set to corresponding bundle value
	 * @param id
	 */
	public JToggleButton getToggleButton(String id) {
		JToggleButton result = new JToggleButton();
		AbstractButtonLocalizer.localize(result, locale, id);
		return result;
	}

	/**
	 * Creates a toolbar localized according to locale.
	 */
	public JToolBar getToolBar() {
		JToolBar result = new JToolBar();
		ComponentLocalizer.localize(result, locale);
		return result;
	}

	/**
	 * Get a toolbar separator with specified orientation.
	 * @param orientation
	 */
	public Separator getSeparator(int orientation) {
		Separator result = new Separator(orientation);
		ComponentLocalizer.localize(result, locale);
		return result;
	}

	/**
	 * Get a DialogComboBox instance with specified locale, window and window's title 
	 */
	public DialogComboBox getNewComboBox(String id, String title, Window window) {
		return new DialogComboBox(locale, id, title, window);
	}
	
	/**
	 * Gets a HyperTextToolTip instance for the current locale. 
	 */
	public HyperTextToolTip getHTMLToolTip(String id) {
		// The id is not used; only the locale affects the tooltip.
		return new HyperTextToolTip(locale);
	}
	
	/**
	 * Create down arrow button logically appended to companion toolbar button.
	 * The result must be added to the model toolbar.
	 */
	public JButton getToolbarMoreButton(AbstractButton companion) {
		// The arrow button's width is fixed; its height follows the companion so the pair lines up
		// in the toolbar.
		final JButton result = getToolbarButton("tbr.btn.DownArrow");
		ToolbarDoubleButtonHighlighterListener doubleButtonHighlighter = new ToolbarDoubleButtonHighlighterListener(companion, result);
		result.addMouseListener(doubleButtonHighlighter);
		// Both buttons share one listener so hovering over either one can highlight the pair
		// together.
		companion.addMouseListener(doubleButtonHighlighter);
		setArrowButtonSize(result, companion);
        return result;
    }

	protected static int getArrowButtonWidth() {
		// Arrow width in pixels: 15 on Unix, 11 elsewhere.
		return Platform.isUnix()? 15 : 11;
	}

	private static void setArrowButtonSize(AbstractButton arrowButton, AbstractButton srcButton) {
		int w = getArrowButtonWidth();
		// Max, min and preferred sizes are all set, so layouts cannot stretch the arrow wider than
		// w.
		arrowButton.setMaximumSize(new Dimension(w, srcButton.getMaximumSize().height));
		arrowButton.setMinimumSize(new Dimension(w, srcButton.getMinimumSize().height));
		arrowButton.setPreferredSize(new Dimension(w, srcButton.getPreferredSize().height));
	}	

	public UnitNumberSpinner getUnitNumberSpinner() {
		// Spinners are always created in inches.
		return new UnitNumberSpinner(Units.INCH);
	}
}

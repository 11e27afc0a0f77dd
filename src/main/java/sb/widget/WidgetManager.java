/*
 * Static entry point to one shared BaseWidgetFactory. Each widget getter first sets the factory's
 * locale to LocaleManager's current one and then delegates, so widgets made after a locale change
 * use the new locale without a new factory. localize skips the factory and applies the current
 * locale and orientation straight to an existing component.
 */
package sb.widget;

import java.awt.Component;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;

import sb.util.LocaleManager;

/**
 * Static access to the widget factory, with the locale of LocaleManager.
 */
public class WidgetManager {

	/**
	 * Built once when the class loads, with the locale of that moment. factory() updates the
	 * locale before each use, and the instance is never replaced.
	 */
	private static final BaseWidgetFactory FACTORY = new BaseWidgetFactory(LocaleManager.getLocale());

	private WidgetManager() {
	}

	/**
	 * Setting the locale on every call, not just at construction, is what carries a later
	 * LocaleManager change into newly made widgets.
	 */
	private static BaseWidgetFactory factory() {
		FACTORY.setLocale(LocaleManager.getLocale());
		return FACTORY;
	}

	/**
	 * Uses LocaleManager's locale at call time, the same one factory() gives new widgets, so
	 * hand-built components match factory-made ones.
	 */
	public static void localize(Component component) {
		ComponentLocalizer.localize(component, LocaleManager.getLocale());
	}

	/**
	 * The id, title and owner window go to the factory's getNewComboBox unchanged.
	 */
	public static DialogComboBox getDialogComboBox(String id, String title, Window window) {
		return factory().getNewComboBox(id, title, window);
	}

	/**
	 * Scroll pane without a view yet.
	 */
	public static JScrollPane getScrollPane() {
		// A null component asks the factory for a pane with no view; a view can be set later
		// through setViewportView.
		return factory().getScrollPane(null);
	}

	/**
	 * Menu item of an action showing the action's text only, without icon or tooltip.
	 */
	public static JMenuItem getTextMenuItem(Action action) {
		JMenuItem result = factory().getMenuItem(action);
		// Clears whatever tooltip the factory set from the action, after the item is built.
		result.setToolTipText(null);
		return result;
	}

	/**
	 * The String overloads pass a resource id to the factory, and the Action overloads pass the
	 * action. Nothing here changes the returned widget.
	 */
	public static JButton getButton(String id) {
		return factory().getButton(id);
	}

	public static JButton getTextButton(String id) {
		return factory().getTextButton(id);
	}

	public static JButton getButton() {
		return factory().getButton();
	}

	/**
	 * The OK and cancel buttons come from the factory with no id given here.
	 */
	public static JButton getOkButton() {
		return factory().getOkButton();
	}

	public static JButton getCancelButton() {
		return factory().getCancelButton();
	}

	public static JButton getButton(Action action) {
		return factory().getButton(action);
	}

	public static JButton getToolbarButton(String id) {
		return factory().getToolbarButton(id);
	}

	public static JButton getToolbarButton(Action action) {
		return factory().getToolbarButton(action);
	}

	public static JToggleButton getToolbarToggleButton(String id) {
		return factory().getToolbarToggleButton(id);
	}

	public static JToggleButton getToolbarToggleButton(Action action) {
		return factory().getToolbarToggleButton(action);
	}

	public static JCheckBox getCheckBox(String id) {
		return factory().getCheckBox(id);
	}

	public static JCheckBoxMenuItem getCheckBoxMenuItem(String id) {
		return factory().getCheckBoxMenuItem(id);
	}

	public static JCheckBoxMenuItem getCheckBoxMenuItem(Action action) {
		return factory().getCheckBoxMenuItem(action);
	}

	/**
	 * A plain combo box, unlike getDialogComboBox, which also takes an id, a title and a window.
	 */
	public static JComboBox getComboBox() {
		return factory().getComboBox();
	}

	public static JEditorPane getEditorPane(String id) {
		return factory().getEditorPane(id);
	}

	public static JEditorPane getEditorPane() {
		return factory().getEditorPane();
	}

	public static JLabel getIconLabel(String id) {
		return factory().getIconLabel(id);
	}

	public static JLabel getTextLabel() {
		return factory().getTextLabel();
	}

	public static JLabel getTextLabel(String id) {
		return factory().getTextLabel(id);
	}

	public static JLabel getLabel() {
		return factory().getLabel();
	}

	public static JList getList(String id) {
		return factory().getList(id);
	}

	public static JMenu getMenu(String id) {
		return factory().getMenu(id);
	}

	public static JMenuItem getMenuItem(String id) {
		return factory().getMenuItem(id);
	}

	public static JMenuItem getMenuItem(Action action) {
		return factory().getMenuItem(action);
	}

	public static JPanel getPanel() {
		return factory().getPanel();
	}

	public static JPopupMenu getPopupMenu() {
		return factory().getPopupMenu();
	}

	public static JProgressBar getProgressBar() {
		return factory().getProgressBar();
	}

	public static JRadioButton getRadioButton(String id) {
		return factory().getRadioButton(id);
	}

	public static JScrollPane getScrollPane(Component component) {
		return factory().getScrollPane(component);
	}

	public static JSpinner getSpinner() {
		return factory().getSpinner();
	}

	public static JTabbedPane getTabbedPane() {
		return factory().getTabbedPane();
	}

	public static JTextArea getTextArea(String id) {
		return factory().getTextArea(id);
	}

	public static JTextArea getTextArea() {
		return factory().getTextArea();
	}

	public static JTextField getTextField(String id) {
		return factory().getTextField(id);
	}

	public static JTextField getTextField() {
		return factory().getTextField();
	}

	public static JTextPane getTextPane(String id) {
		return factory().getTextPane(id);
	}

	public static JToggleButton getToggleButton(String id) {
		return factory().getToggleButton(id);
	}

	/**
	 * The orientation is a SwingConstants value, passed through as is.
	 */
	public static Separator getSeparator(int orientation) {
		return factory().getSeparator(orientation);
	}

	public static HyperTextToolTip getHTMLToolTip(String id) {
		return factory().getHTMLToolTip(id);
	}

	/**
	 * The companion button is handed to the factory unchanged.
	 */
	public static JButton getToolbarMoreButton(AbstractButton companion) {
		return factory().getToolbarMoreButton(companion);
	}

	public static UnitNumberSpinner getUnitNumberSpinner() {
		return factory().getUnitNumberSpinner();
	}
}

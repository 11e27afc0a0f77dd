/*
 * Combo box for font names or sizes that replaces the arrow, page, home and end key handling with
 * its own index stepping. It also tracks which of two equal entries on either side of a separator
 * is selected. Key-driven changes go through setSelectedIndexSilently, which records the index and
 * clears FormattingToolBar.userAction for the duration of the change. The text editor is
 * registered with the shared FontFocusManager as the name or size editor according to the type
 * given. FontRenderer draws each entry in its own font and the separator as a thin bordered row.
 */
package sb.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

import sb.ui.editor.toolbar.FormattingToolBar;
import sb.widget.SComboBox;

/**
 * 
 * This widget is used, amongst other cases, as a convenience for choosing the
 * font size from a list of integers.
 * 
 */
public class FontComboBox extends SComboBox {

    public static final int TYPE_FONT_NAME = 0;
    public static final int TYPE_FONT_SIZE = 1;

    protected static Action homeAction = new NavigationalAction(KeyEvent.VK_HOME);
    protected static Action endAction = new NavigationalAction(KeyEvent.VK_END);
    protected static Action pgUpAction = new NavigationalAction(KeyEvent.VK_PAGE_UP);
    protected static Action pgDownAction = new NavigationalAction(KeyEvent.VK_PAGE_DOWN);

    /**
     * Separator entry: FontRenderer recognizes it by identity, and getSelectedIndex uses its
     * position to tell apart equal entries before and after it.
     */
    public static final String separator = "-------";

    /**
     * Last index set through setSelectedIndexSilently; getSelectedIndex compares it with the
     * separator's position to choose among equal entries.
     */
    protected int currSelectedIndex;

    private int type;

    public FontComboBox(int anType) {
        this(new String[0], anType);
    }

    public FontComboBox(Object[] items, int anType) {
        super(items);
        type = anType;
    }

	/** @see javax.swing.JComboBox#setUI */
	public void setUI(ComboBoxUI ui) {
		// Replaces the up/down/page/home/end bindings installed by the LookAndFeel
		super.setUI(ui);
		// The bindings are put after super.setUI so the look and feel's installation does not
		// overwrite them. Both input maps get them, so Up and Down reach the new actions from
		// inside the combo box or anywhere in its focused window.
		InputMap focusedInputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap windowInputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Rebind the down & up keys
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        focusedInputMap.put(ks, "selectNext");
        windowInputMap.put(ks, "selectNext");
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        focusedInputMap.put(ks, "selectPrevious");
        windowInputMap.put(ks, "selectPrevious");

        // Add the new (down & up) key actions
        ActionMap map = getActionMap();
        map.put("selectPrevious", new UpAction());
        map.put("selectNext"    , new DownAction());

        // Add the new (page up, page down, home & end) key actions
		map.put("pageDownPassThrough", pgDownAction);
        map.put("pageUpPassThrough"  , pgUpAction);
        map.put("homePassThrough"    , homeAction);
        map.put("endPassThrough"     , endAction);
	}

    public void setSelectedIndexSilently(int anIndex) {
        // The index is recorded before setSelectedIndex, so getSelectedIndex called during the
        // change resolves duplicates against the new position. The flag is false only during the
        // call and is then set to true, not back to its earlier value.
        currSelectedIndex = anIndex;
        FormattingToolBar.userAction = false;
        setSelectedIndex(anIndex);
        FormattingToolBar.userAction = true;
    }

    protected void handleEditorChange(KeyEvent anEv) {
        FormattingToolBar.userAction = false;
        super.handleEditorChange(anEv);
        FormattingToolBar.userAction = true;
    }

    public void setEditor(ComboBoxEditor anEditor) {
        super.setEditor(anEditor);
        // Only a JTextField editor is tracked. It is stored in tf, given the shared
        // FontFocusManager as focus listener, and registered as the name or size editor by type.
        if (anEditor != null && anEditor.getEditorComponent() instanceof JTextField) {
            tf = (JTextField) anEditor.getEditorComponent();
            tf.addFocusListener(FontFocusManager.getManager());
            if (type == TYPE_FONT_NAME) {
                FontFocusManager.getManager().setFontNameEditor(tf);
            } else if (type == TYPE_FONT_SIZE) {
                FontFocusManager.getManager().setFontSizeEditor(tf);
            }
        }
    }

    public int getSelectedIndex() {
        Object sObject = dataModel.getSelectedItem();
        // The cast requires a DefaultComboBoxModel. Without a separator, sepIndex is -1 and the
        // first equal entry wins. With ["Arial", separator, "Arial"] and currSelectedIndex 2, i=0
        // fails both tests and 2 is returned; with currSelectedIndex 0, 0 is returned.
        int sepIndex = ((DefaultComboBoxModel) dataModel).getIndexOf(separator);
        int c = dataModel.getSize();
        for (int i = 0; i < c; i++) {
            Object obj = dataModel.getElementAt(i);
            if (obj != null && obj.equals(sObject)) {
                if (currSelectedIndex <= sepIndex || i >= sepIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected void selectNextPossibleValue() {
        int si = getSelectedIndex();
        selectNextPossibleValue(si);
    }

    protected void selectNextPossibleValue(int si) {
        // Wraps around: with 5 items, index 2 goes to 3, index 4 goes to 0, and -1 (no selection)
        // goes to 0.
        if (si < (getModel().getSize() - 1)) {
            setSelectedIndexSilently(si + 1);
            repaint();
        } else if (si == getModel().getSize() - 1) {
            setSelectedIndexSilently(0);
        }
    }

    protected void selectPreviousPossibleValue() {
        int si = getSelectedIndex();
        selectPreviousPossibleValue(si);
    }

    protected void selectPreviousPossibleValue(int si) {
        // Wraps the other way: index 0 goes to the last item, while -1 leaves the selection alone.
        if (si > 0) {
            setSelectedIndexSilently(si - 1);
            repaint();
        } else if (si == 0) {
            setSelectedIndexSilently(getModel().getSize() - 1);
        }
    }

    protected class DownAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            JComboBox comboBox = (JComboBox) e.getSource();
            if (comboBox.isEnabled()) {
                if (comboBox.isShowing()) { // showing?
                    // A first Down on a closed popup only opens it; later presses step from the
                    // popup list's selected index, not from getSelectedIndex.
                    if (comboBox.isPopupVisible()) {
                        // Read the private 'listBox' field to retrieve the popup's JList
                        try {
                            BasicComboBoxUI comboUi = (BasicComboBoxUI)comboBox.getUI();
                            // Any failure here, such as a UI that is not a BasicComboBoxUI, is
                            // swallowed and the key does nothing.
                            Field listBoxField = BasicComboBoxUI.class.getDeclaredField("listBox");
                            listBoxField.setAccessible(true);
                            JList popupList = (JList)listBoxField.get(comboUi);
                            selectNextPossibleValue(popupList.getSelectedIndex());
                        } catch (Exception ex) { }
                    } else {
                        comboBox.setPopupVisible(true);
                    }
                }
            }
        }
    }

    protected class UpAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            JComboBox comboBox = (JComboBox)e.getSource();
            if (comboBox.isEnabled()) {
                // Read the private 'listBox' field to retrieve the popup's JList
                try {
                    BasicComboBoxUI comboUi = (BasicComboBoxUI)comboBox.getUI();
                    Field listBoxField = BasicComboBoxUI.class.getDeclaredField("listBox");
                    listBoxField.setAccessible(true);
                    JList popupList = (JList)listBoxField.get(comboUi);

                    // Enable only for the visible popup
                    if (comboUi.isPopupVisible(comboBox)) {
                        selectPreviousPossibleValue(popupList.getSelectedIndex());
                    }
                } catch (Exception ex) { }
            }
        }
    }

    protected static class NavigationalAction extends AbstractAction {

        private int keyCode;

        NavigationalAction(int anKeyCode) {
            keyCode = anKeyCode;
        }

        public void actionPerformed(ActionEvent ev) {
            FontComboBox comboBox = (FontComboBox) ev.getSource();
            int index = getNextIndex(comboBox);

            // Rejects -1, which END gives on an empty list and a missing selection can give for
            // other keys.
            if (index >= 0 && index < comboBox.getItemCount()) {
                comboBox.setSelectedIndexSilently(index);
            }
        }

        int getNextIndex(JComboBox comboBox) {
            switch(keyCode) {
                case KeyEvent.VK_HOME:
                    return 0;
                case KeyEvent.VK_END:
                    return comboBox.getItemCount() - 1;
                case KeyEvent.VK_PAGE_UP:
                    // Steps by the maximum row count, clamped to the list. With 8 rows, index 12
                    // goes to 4 and index 3 to 0; Page Down in 15 items turns 12 + 8 = 20 into 14.
                    int listHeight = comboBox.getMaximumRowCount();
                    int index = comboBox.getSelectedIndex() - listHeight;
                    return (index < 0) ? 0 : index;

                case KeyEvent.VK_PAGE_DOWN:
                    listHeight = comboBox.getMaximumRowCount();
                    index = comboBox.getSelectedIndex() + listHeight;
                    int max = comboBox.getItemCount();
                    return (index < max) ? index : (max - 1);
            }

            return comboBox.getSelectedIndex();
        }
    }

    public static class FontRenderer extends DefaultListCellRenderer {

        private final Font font;
        /**
         * One Font per value, created the first time the value is rendered and kept for the
         * renderer's lifetime; each uses the point size of the renderer's font at construction.
         */
        private final Map<Object, Font> fonts = new HashMap<Object, Font>();
        private Dimension defaultDimension;
        private final Dimension separatorDimension = new Dimension(50, 2);
        private final LineBorder lineBorder = new LineBorder(Color.black);

        public FontRenderer(Dimension dimension) {
            setOpaque(true);
            font = getFont();
            defaultDimension = dimension;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // The superclass call resets font and border from the list on each call, so a
            // separator's border or a value's font does not carry over to the next cell.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null) {
                if (value == FontComboBox.separator) {
                    setPreferredSize(separatorDimension);
                    setBorder(lineBorder);
                    setText(" ");
                } else {
                    setPreferredSize(defaultDimension);
                    Font cellFont = fonts.get(value);
                    if (cellFont == null) {
                        // The value's text is used as the font family name.
                        cellFont = new Font(value.toString(), Font.PLAIN, font.getSize());
                        fonts.put(value, cellFont);
                    }

                    try {
                        // In case the value cannot be represented with characters,
                        // an exception is thrown. In this case we do nothing.
                        if (cellFont.canDisplay(value.toString().charAt(0))) {
                            setFont(cellFont);
                        }
                    } catch (Exception e) { }
                }
            }
            return this;
        }
    }
}

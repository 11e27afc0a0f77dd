/*
 * Shows a popup list of the active undo manager's undo edits (type 0) or redo edits (any other
 * type), most recent first. The selection always runs from the top row down to the row under the
 * pointer, and a status label gives the action word and how many edits are selected. A left click
 * or Enter hides the window and calls undo or redo once for each selected row. Escape or loss of
 * focus hides it without acting. show() fills the list and then queues a task that selects the
 * first row and moves focus into the list.
 */
package sb.ui.undo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.text.ChoiceFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.undo.UndoableEdit;

import sb.ui.action.HideWindowAction;
import sb.ui.editor.Editor;
import sb.util.LocaleManager;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class UndoRedoWindow extends JWindow{
    
    /**
     * Picks the mode: 0 means undo, any other value means redo. It is read in show, acceptDecision
     * and composeUndoMessage.
     */
    protected int type;
    protected JList lstContent;
    protected JScrollPane scroller;
    protected DefaultListModel listModel;
    protected JLabel lblState;
    
    /**
     * The Swing look-and-feel words for undo and redo in the application locale;
     * composeUndoMessage puts one of them in the first message argument.
     */
    protected static final String undoText = UIManager.getString("AbstractUndoableEdit.undoText", LocaleManager.getLocale());
    protected static final String redoText = UIManager.getString("AbstractUndoableEdit.redoText", LocaleManager.getLocale());
    
    protected Editor editor;
    protected Dimension windowSize = new Dimension();
    
    /**
     * A single reusable task, queued by show so that it runs after the window has been made
     * visible.
     */
    private FocusOwnerRunnable ownerRunnable = new FocusOwnerRunnable();
    
    /**
     * Built as "{0} {1}"; the constructor sets a ChoiceFormat on {1}, so the count picks a locale
     * text such as a singular or plural form.
     */
    protected MessageFormat formater = new MessageFormat("{0} {1}");
    /**
     * Reused on every message: slot 0 holds the action word and slots 1 and 2 both hold the count,
     * so a choice text may refer to either index.
     */
    protected Object[] params = new Object[3];
    protected StringBuffer buffer = new StringBuffer();
    protected FieldPosition position = new FieldPosition(0);

    public UndoRedoWindow(Editor owner, int type) {
        super(owner);
        this.editor = owner;
        this.type = type;
        
        EventsHandler handler = new EventsHandler();
        
        listModel = new DefaultListModel();
        lstContent = new JList(listModel){
            // selecting an item always selects everything above it as well
            public void setSelectedIndex(int index) {
                getSelectionModel().setSelectionInterval(0, index);
            }
        };
        lstContent.setBorder(new EmptyBorder(1, 1, 1, 1));
        // Together with the override above, this keeps the selection one block that starts at row
        // 0, so the number of selected rows matches the number of steps acceptDecision takes.
        lstContent.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        lstContent.setCellRenderer(new EditsRenderer());
        lstContent.addListSelectionListener(handler);
        lstContent.addMouseListener(handler);
        lstContent.addMouseMotionListener(handler);
        lstContent.addKeyListener(handler);
        lstContent.addFocusListener(handler);
        
        WidgetManager.localize(lstContent);
        
        scroller = WidgetManager.getScrollPane(lstContent);
        scroller.setBorder(null);
        // Only the width is fixed at 200 here; adjustWindowWidth later resizes the whole window to
        // fit the edit names.
        Dimension d = scroller.getPreferredSize();
        d.width = 200;
        scroller.setPreferredSize(d);
        
        lblState = WidgetManager.getLabel();
        lblState.setHorizontalAlignment(JLabel.CENTER);
        lblState.setBackground(UIManager.getColor("List" +
        ".background"));
        lblState.setOpaque(true);
        lblState.setFocusable(false);
        lblState.setBorder(new EmptyBorder(3, 2, 3, 2));
        
        // Fills the label once before the window is first shown, when nothing is selected yet.
        handleSelection((ListSelectionEvent)null);
        
        JComponent contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(new LineBorder(UIManager.getColor("Button.darkShadow")));
        
        contentPane.add(scroller, BorderLayout.CENTER);
        contentPane.add(lblState, BorderLayout.SOUTH);
        
        contentPane.getActionMap().put("Hide", new HideWindowAction(this));
        contentPane.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        ).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Hide");
        
        // The choice pattern comes from the locale bundle and is applied to the count argument
        // only; slot 0 keeps default formatting because its Format is null.
        String choiceCases = LocaleBundle.getText("sb.ui.undo.UndoRedoWindow.ChoiceCases");
        ChoiceFormat fmt = new ChoiceFormat(choiceCases);
        Format[] formats = new Format[]{null, fmt};
        formater.setFormats(formats);
        
        setContentPane(contentPane);
        pack();
    }
    
    public void show() {
        // A non-empty pending text operation is accepted before the undo or redo list is read.
        if (editor.getTextEditsManager().getOperation().isEmpty() == false) {
            editor.getTextEditsManager().acceptChanges();
        }
        
        List list;
        // The list is rebuilt on every show, so it always reflects the manager's state at the
        // moment the window opens.
        if (type == 0) {
            list = editor.getEditorUndoManager().getActiveManager().getUndoList();
        }
        else {
            list = editor.getEditorUndoManager().getActiveManager().getRedoList();
        }
        
        listModel.removeAllElements();
        
        // most recent edit first
        ListIterator undos = list.listIterator(list.size());
        while (undos.hasPrevious())
            listModel.addElement(undos.previous());
        
        adjustWindowWidth();
        SwingUtilities.invokeLater(ownerRunnable);
        super.show();
    }
    
    /**
     * Fits the width to the longest presentation name plus 30 pixels, clamped to 150..500. For
     * example, 80 becomes 110, which rises to 150, and 600 becomes 630, which falls to 500. The
     * height is kept.
     */
    protected void adjustWindowWidth(){
        int width = 0;
        FontMetrics fm = lstContent.getFontMetrics(lstContent.getFont());
        Enumeration values = listModel.elements();
        while (values.hasMoreElements()){
            UndoableEdit value = (UndoableEdit)values.nextElement();
            int currWidth = fm.stringWidth(value.getPresentationName());
            if (currWidth > width)
                width = currWidth;
        }
        width += 30;
        
        // Fills the reused Dimension with the current size so that only the width changes.
        getSize(windowSize);
        windowSize.width = Math.max(width,150);
        windowSize.width = Math.min(windowSize.width,500);
        setSize(windowSize);
    }
    
    protected void acceptDecision() {
        // The window is hidden before any undo or redo call is made.
        setVisible(false);
        
        // one undo/redo step per selected edit
        for (Iterator it = Arrays.asList(lstContent.getSelectedValues()).iterator(); it.hasNext(); it.next()) {
            // The selected objects themselves are never used. Because the selection starts at the
            // top row, which is the most recent edit, N calls reach down to the lowest selected
            // row.
            if (type == 0) {
                editor.getEditorUndoManager().getActiveManager().undo();
            }
            else {
                editor.getEditorUndoManager().getActiveManager().redo();
            }
        }
    }
    
    public void clearEdits() {
        listModel.removeAllElements();
    }
    
    /**
     * Hovering selects from row 0 to the row under the pointer. locationToIndex returns -1 for an
     * empty list.
     */
    protected void handleSelection(MouseEvent e) {
        int currIndex = lstContent.locationToIndex(e.getPoint());
        lstContent.setSelectionInterval(0, currIndex);
    }
    
    /**
     * Runs on every selection change and shows the current count in the label.
     */
    protected void handleSelection(ListSelectionEvent e) {
        int length = lstContent.getSelectedIndices().length;
        lblState.setText(composeUndoMessage(length));
    }
    
    protected String composeUndoMessage(int length) {
        buffer.delete(0, buffer.length());
        params[0] = (type == 0) ? undoText : redoText;
        params[1] = new Integer(length);
        // The same count is repeated so that patterns nested in the choice texts can use index 2.
        params[2] = params[1];
        formater.format(params, buffer, position);
        return buffer.toString();
    }
    
    /**
     * Shows each edit by its presentation name; values that are not UndoableEdit keep the default
     * text.
     */
    protected static class EditsRenderer extends DefaultListCellRenderer{
        
        protected UndoableEdit currEdit;
        
        public EditsRenderer(){
            super();
        }
        
        /**
         * The superclass call sets colours, font and border for the selection state; only the text
         * is replaced here.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
            super.getListCellRendererComponent(
            list,
            value,
            index,
            isSelected,
            cellHasFocus);
            
            if (value instanceof UndoableEdit){
                currEdit = (UndoableEdit)value;
                setText(currEdit.getPresentationName());
            }
            
            return this;
        }
        
    }
    
    protected class EventsHandler extends MouseInputAdapter implements FocusListener, ListSelectionListener, KeyListener
    {
        
        public void keyPressed(KeyEvent e){}
        
        /**
         * The selection is applied when Enter is released; other keys do nothing here.
         */
        public void keyReleased(KeyEvent e){
            switch (e.getKeyCode()){
                case KeyEvent.VK_ENTER: acceptDecision();
            }
        }
        
        public void keyTyped(KeyEvent e){}
        
        public void focusGained(FocusEvent e){}
        
        /**
         * Hides the window, which also covers clicking elsewhere in the editor.
         */
        public void focusLost(FocusEvent e){
            setVisible(false);
        }
        
        public void valueChanged(ListSelectionEvent lse){
            handleSelection(lse);
        }
        
        /**
         * Only the left button applies the selection, which hovering has already set.
         */
        public void mouseClicked(MouseEvent e){
            if (SwingUtilities.isLeftMouseButton(e))
                acceptDecision();
        }
        
        /**
         * Movement and release both reselect, so the selected block follows the pointer.
         */
        public void mouseMoved(MouseEvent e){
            handleSelection(e);
        }
        
        public void mouseReleased(MouseEvent e){
            handleSelection(e);
        }
        
    }
    
    /**
     * If the list has any rows, it selects the first one (the override turns this into the range
     * 0..0) and scrolls to the top. It then requests focus so that key events and focus loss reach
     * the handler.
     */
    private class FocusOwnerRunnable implements Runnable {
        
        public void run(){
            if (listModel.getSize() > 0){
                lstContent.setSelectedIndex(0);
                lstContent.ensureIndexIsVisible(0);
            }
            lstContent.requestFocus();
        }
        
    }
    
}

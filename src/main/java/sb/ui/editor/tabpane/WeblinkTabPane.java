/*
 * Shows the active book's weblinks in a TextItemsTable created in weblink mode, and reloads or
 * resizes rows when property change events about weblinks arrive. showWeblinks enables or removes
 * cell editing according to DrmManager and Permissions, then loads a sorted copy of the book's
 * weblinks into the model. A mouse handler turns the first row of each record, the URL row, into a
 * link: the cursor changes over it and a double click opens the URL.
 */
package sb.ui.editor.tabpane;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.ui.editor.Editor;
import sb.ui.editor.tabpane.renderer.TextPaneEditor;
import sb.ui.textbox.TextboxEditorPane;
import sb.util.Browser;

/**
 * Tabelle, welche die Weblinks des aktiven Buches anzeigt.
 */
public class WeblinkTabPane
 extends TextItemsTable
 implements PropertyChangeListener {


    //------------ Konstruktoren

    public WeblinkTabPane(Editor editor) {
        // The table starts with an empty list and type 1 (weblinks), so the model has no rows
        // until showWeblinks loads them.
        super(editor, new ArrayList<TextItem>(), 1);
        HyperLinkHandler hyperLinkHandler = new HyperLinkHandler();
        addMouseListener(hyperLinkHandler);
        addMouseMotionListener(hyperLinkHandler);
    }


    /**
     * Zeigt die Weblinks an.
     */
    public void showWeblinks() {
        Selnovik selnovik = editor.getActiveBook();

        if (selnovik != null) {
            // When editing is allowed, a description editor is created only if none is installed
            // yet, for example after an earlier call removed it.
            if (DrmManager.isEditable(selnovik) && Permissions.isTextItemCreationAllowed()) {
                if (getDefaultEditor(TextItem.class) == null) {
                    TextPaneEditor textItemEditor = new TextPaneEditor(editor, this);
                    setDefaultEditor(TextItem.class, textItemEditor);
                }
            } else {
                // Removing both defaults makes getCellEditor return null for every row, which
                // leaves the table read-only.
                setDefaultEditor(Object.class, null);
                setDefaultEditor(TextItem.class, null);
            }

            List<TextItem> weblinks = new ArrayList<>(selnovik.getWeblinks());
            // A sorted copy is used, so the book's own list is not reordered. setContent then
            // fires a data change, which leads to a full relayout in tableChanged.
            Collections.sort(weblinks);

            ((TextItemsModel) getModel()).setContent(weblinks);

            repaint();
        }
    }


    //------------ DataHandler-Methoden

    public void propertyChange(PropertyChangeEvent e) {
        // Property names are compared without regard to case. An added or removed weblink reloads
        // the whole list, while a changed weblink only resizes that item's rows through updateRow.
        if (e.getPropertyName().equalsIgnoreCase("weblinkAdded") ||
         e.getPropertyName().equalsIgnoreCase("weblinkRemoved"))
            showWeblinks();
        else if (e.getPropertyName().equalsIgnoreCase("weblinkChanged"))
            updateRow((TextItem) e.getNewValue());
    }

    //-----------------------------------------------------------------------


    /**
     * Öffnet die URL der angeklickten Zeile im Browser.
     */
    protected void handleUrl(Point p) {
        int row = rowAtPoint(p);
        TextItemsModel model = (TextItemsModel) getModel();
        // Outside any row, rowAtPoint gives -1, and in Java -1 % 4 is -1, so clicks below the last
        // row open nothing.
        if (row % model.getRowsPerRecord() == 0) {
            int realRow = row / model.getRowsPerRecord();

            Weblink vo = (Weblink) ((TextItemsModel) getModel()).getContent().get(realRow);
            Browser.openURL(vo.getUrl());
        }
    }


    /**
     * Darstellung als Hand anzeigen
     */
    protected void handleMoveCursor(Point p) {
        int row = rowAtPoint(p);
        TextItemsModel model = (TextItemsModel) getModel();
        // The extra row count check keeps the hand cursor off an empty table.
        if (row % model.getRowsPerRecord() == 0 && getRowCount() > 0) {
            setCursor(TextboxEditorPane.pointerCursor);
        } else {
            setCursor(null);
        }
    }


    protected class HyperLinkHandler
     extends MouseInputAdapter {

        public void mouseClicked(MouseEvent me) {
            // Only a double click opens the URL, which leaves single clicks for selection.
            if (me.getClickCount() == 2) {
                handleUrl(me.getPoint());
            }
        }

        /**
         * Zeigt über URL-Zeilen den Hand-Cursor an.
         */
        public void mouseMoved(MouseEvent e) {
            handleMoveCursor(e.getPoint());
        }
    }
}

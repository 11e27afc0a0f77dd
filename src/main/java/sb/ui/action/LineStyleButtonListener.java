/*
 * Reacts to clicks on a set of line style buttons. The clicked button is marked as pressed, and
 * its LineStyle is either applied to the current selection or given to the font dialog as the
 * underline style. A button with no LineStyle client property opens a setup dialog instead.
 * Applying a style records undo edits, updates each selected item's model and rendered component,
 * mirrors the change onto the opposing booklet page for repeating items, and then restores focus.
 * The listener registers itself on every button passed in and shares the static raiseAction mouse
 * listener with LineStyleDialog.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.undo.CompoundEdit;

import sb.biz.ObjectPropertyClearer;
import sb.dialog.LineStyleSetupDialog;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.LineGraphicsBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ThingyComponent;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.LineStyle;
import sb.model.Thingy;
import sb.ui.FontDialog;
import sb.ui.LineStyleDialog;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.LineStyleEdit;
import sb.ui.undo.edits.group.GroupLineStyleEdit;

/**
 * ActionListener for a LineStyle button. Implements
 * toggle semantics via button listening.
 */

public class LineStyleButtonListener extends Formatting {

    /**
     * Copy of the constructor's array; its order matters because index 0 is handled differently
     * when raiseAction is detached.
     */
    private JButton[] styles;
    private Border brdTemp;
    /**
     * False until the first action finishes; after that the first button is also detached from
     * raiseAction before it is reattached.
     */
    private boolean checkFirst;
    private LineStyleDialog lineStyleDlg;

    /**
     * Constructor.
     *
     * @param editor the Editor.
     * @param styles the set of line styles
     * @param lineStyleDlg the line style dialog
     */
    public LineStyleButtonListener(Editor editor, JButton[] styles, LineStyleDialog lineStyleDlg) {
        super(editor);
        if (styles != null) {
            JButton[] copy = new JButton[styles.length];
            System.arraycopy(styles, 0, copy, 0, copy.length);
            this.styles = copy;
            // Listeners go on the caller's buttons, which are the same objects held in the copy.
            for (JButton b : styles) {
                b.addActionListener(this);
            }
        }
        this.lineStyleDlg = lineStyleDlg;
    }

    /**
     * Action for line style buttons.
     */
    public void actionPerformed(ActionEvent event) {
        lineStyleDlg.setVisible(false);
        JButton button = (JButton) event.getSource();
        // A null result marks the button that opens the setup dialog; it matches no styled button
        // below, so every styled button is unmarked.
        LineStyle lineStyle = (LineStyle) button.getClientProperty("LineStyle");
        if (brdTemp == null) {
            brdTemp = button.getBorder();
        }
        //unmark other buttons
        for (int i = 0; i < styles.length; i++) {
            LineStyle currStyle = (LineStyle) styles[i].getClientProperty("LineStyle");
            if (currStyle != null) {
                if (currStyle.equals(lineStyle)) {
                    // Inside the font dialog the choice only sets its underline style; otherwise
                    // it is applied to the selected page items.
                    if (lineStyleDlg.isInFontDialog()) {
                        FontDialog.getFontDialog(editor).setUnderlineLineStyle(lineStyle);
                    } else {
                        applyLineStyle(lineStyle);
                    }

                } else {
                    styles[i].setBorder(null);
                    styles[i].setBorderPainted(false);
                    // Removing before adding keeps repeated clicks from stacking raiseAction
                    // registrations on a button; button 0 is removed only once checkFirst is set.
                    if (i != 0) {
                        styles[i].removeMouseListener(LineStyleDialog.raiseAction);
                    }
                    if (i == 0 && checkFirst) {
                        styles[i].removeMouseListener(LineStyleDialog.raiseAction);
                    }
                    styles[i].addMouseListener(LineStyleDialog.raiseAction);

                }
            }
        }

        //a button without a line style opens the line style setup dialog
        if (lineStyle == null) {

            LineStyleSetupDialog dlg;

            if (lineStyleDlg.isInFontDialog()) {
                dlg = new LineStyleSetupDialog(FontDialog.getFontDialog(editor));
            } else {
                dlg = new LineStyleSetupDialog(editor);
            }
            dlg.setVisible(true);
        } else {
            // The lowered bevel shows the chosen button as pressed, and detaching raiseAction
            // leaves it without the mouse listener that the unmarked buttons get.
            button.setBorder(BorderFactory.createLoweredBevelBorder());
            button.setBorderPainted(true);
            button.removeMouseListener(LineStyleDialog.raiseAction);
        }
        checkFirst = true;

    }


    /**
     * Formats the selected PageItems with the given LineStyle.
     *
     * @param lineStyle the new line style for the selected PageItem's
     * @see LineStyle
     */
    protected void applyLineStyle(LineStyle lineStyle) {
        // Pending text edits are committed before the selection is read and changed.
        editor.getTextEditsManager().acceptChanges();

        boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();

        List<Thingy> selection = editor.getSelectionModel().getThingies();
        List deeds = new ArrayList<>(selection.size());
        PageItemComponent focusComp = null;
        boolean warningDisplayed = false;
        for (Thingy thingy : selection) {

            if (thingy instanceof GroupThingy) {
                GroupThingy groupThingy = (GroupThingy) thingy;
                CompoundEdit lineStyleEdits = new GroupLineStyleEdit(groupThingy, lineStyle);
                gatherLineStyleEdits(groupThingy, lineStyleEdits, lineStyle);
                lineStyleEdits.end();
                deeds.add(lineStyleEdits);
                // The returned flag is carried into the next item's check, negated, so each later
                // check is told the outcome of the previous one.
                warningDisplayed = ObjectPropertyClearer.checkToClearProperties(editor, groupThingy, !warningDisplayed);
            } else if (thingy instanceof GraphicsThingy) {
                // Edits are constructed before setLineStyle changes the model below, so they are
                // created while the old style is still set.
                deeds.add(new LineStyleEdit(editor, thingy, lineStyle));
                warningDisplayed = ObjectPropertyClearer.checkToClearProperties(editor, thingy, !warningDisplayed);
            } else {
                deeds.add(new LineStyleEdit(editor, thingy, lineStyle));
            }
            thingy.setLineStyle(lineStyle);
            ThingyComponent comp = (ThingyComponent) editor.getSurfaceManager().getRenderedComponent(thingy);
            if (comp != null) {
                if(comp instanceof Textbox) {
                    ((Textbox)comp).setLineStyle(lineStyle, false);
                } else {
                    comp.setLineStyle(lineStyle);
                    if (comp instanceof LineGraphicsBox) {
                        LineGraphicsBox lgb = (LineGraphicsBox) comp;
                        // Assigning the current width and height keeps the size the same but runs
                        // the setters again with the new style in place.
                        lgb.setWidth(lgb.getWidth());
                        lgb.setHeight(lgb.getHeight());
                    }
                }
                ((Component) comp).repaint();
                handleRepeated(comp, lineStyle);

                // The first rendered component becomes the focus target passed to
                // handleSelectionFocus.
                if (focusComp == null)
                    focusComp = comp;
            }
        }
        handleSelectionFocus(selection, focusComp);
        // Tabletop selections still change the items but record no undo step; otherwise all
        // collected edits go to the undo manager in one call.
        if (!tabletop) {
            editor.getEditorUndoManager().handleUndo(deeds, 8);
        }
    }


    /**
     * Handle repeated PageItem changes.
     *
     * @param comp the PageItemComponent.
     * @param style the LineStyle.
     */
    protected static void handleRepeated(ThingyComponent comp, LineStyle style) {
        // Only repeating items on a BookletPageSurface are mirrored; the copy is looked up by the
        // same Thingy on the surface the tabletop reports as opposite this one.
        Thingy thingy = comp.getThingy();
        Surface surface = comp.getSurface();
        //repeating/scrapping need to know what the opposing surface is.
        //validate it's on the tabletop surface (as opposed to the finished book)
        if (thingy.isRepeating() && surface instanceof BookletPageSurface) {
            TableTopSurface tableTopSurface = ((BookletPageSurface) surface).getTableTopSurface();
            Surface opposingSurface = tableTopSurface.getOpposingSurface(((BookletPageSurface) surface));
            AbstractPageItemComponent component = (AbstractPageItemComponent) opposingSurface.getPageItemComponent(thingy);
            // When the opposing surface does not render this item, no component is found and
            // nothing more changes.
            if (component != null) {
                if(component instanceof Textbox) {
                    ((Textbox)component).setLineStyle(style, false);
                } else {
                    component.setLineStyle(style);
                }
                component.repaint();
            }
        }
    }
}

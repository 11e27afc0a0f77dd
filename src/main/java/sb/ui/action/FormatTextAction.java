/*
 * Routes a text-formatting command either to a shared styled-text pane's action map (bold, italic,
 * underline and paragraph alignment) or, when the event comes from one of the four alignment
 * toolbar buttons or from a surface, to moving the selected page objects sideways between the page
 * margins. Each instance carries its command name as the action NAME, and that one string picks
 * the text action, the object alignment branch and the tooltip and icon keys. Object moves are
 * done at once and collected as undoable edits, which go to the editor's undo manager unless the
 * selection is on the tabletop.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.layout.RepositionComponentEdit;
import sb.util.AlignmentAction;
import sb.util.BoldAction;
import sb.util.HtmlEditorPane;
import sb.util.ItalicAction;
import sb.util.UnderlineAction;

public class FormatTextAction extends SBAction {

    private final Editor editor;
    /**
     * Shared by every instance and built only by the first constructor call, so the mapped bold,
     * italic, underline and alignment actions stay bound to that first editor.
     */
    private static HtmlEditorPane editorPane;

    public FormatTextAction(Editor editor, String name) {
        super(true, false);
        this.editor = editor;
        // --- initialize the shared component
        if (editorPane == null) {
            editorPane = new HtmlEditorPane();
            ActionMap actions = editorPane.getActionMap();
            actions.put(FONT_BOLD, BoldAction.getInstance(editor));
            actions.put(FONT_ITALIC, ItalicAction.getInstance(editor));
            actions.put(FONT_UNDERLINE, UnderlineAction.getInstance(editor));
            actions.put(LEFT_JUSTIFY, new AlignmentAction(editor, LEFT_JUSTIFY, StyleConstants.ALIGN_LEFT));
            actions.put(RIGTH_JUSTIFY, new AlignmentAction(editor, RIGTH_JUSTIFY, StyleConstants.ALIGN_RIGHT));
            actions.put(CENTER_JUSTIFY, new AlignmentAction(editor, CENTER_JUSTIFY, StyleConstants.ALIGN_CENTER));
            actions.put(JUSTIFY, new AlignmentAction(editor, JUSTIFY, StyleConstants.ALIGN_JUSTIFIED));
        }
        // The name is also the key alignText looks up in the shared ActionMap, so only the
        // constants below reach a text action; any other name makes alignText do nothing.
        putValue(NAME, name);
        setProperties();
        putValue("id", name);
    }

    // ------------ Actions from the HtmlEditorKit. ------------
    public static final String FONT_BOLD = "font-bold";
    public static final String FONT_ITALIC = "font-italic";
    public static final String FONT_UNDERLINE = "font-underline";

    // ------------ alignment actions. ------------
    public static final String LEFT_JUSTIFY = "left-justify";
    public static final String RIGTH_JUSTIFY = "right-justify";
    public static final String CENTER_JUSTIFY = "center-justify";
    public static final String JUSTIFY = "justify";

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!FormattingToolBar.userAction) {
            return;
        }
        // -- see if we are af text command or object command
        FormattingToolBar ftb = editor.getFormattingToolBar();
        // The bold, italic and underline buttons never match here, so they always take the
        // alignText path at the bottom.
        boolean isAlignButton = e.getSource().equals(ftb.getLeftAlignButton())
                || e.getSource().equals(ftb.getCenterAlignButton()) || e.getSource().equals(ftb.getJustifyButton())
                || e.getSource().equals(ftb.getRightAlignButton());

        boolean surfaceShortCut = e.getSource() instanceof Surface;
        if (isAlignButton || surfaceShortCut) {
            // -- since we iterate over the selections below and we might invoke
            // the textChanges Manager
            // -- we handle this here to avoid ending up with a Undoable Edit
            // for each selection
            editor.getTextEditsManager().acceptChanges();
            // Read before any object moves; it decides at the end whether the collected edits are
            // registered for undo.
            boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();
            List<PageItem> selected = editor.getSelectionModel().getSelections();
            Collection<UndoableEdit> deeds = new ArrayList<UndoableEdit>(selected.size());
            UndoableEdit edit = null;
            if (selected.size() == 1) {
                // -- a single object is selected, see if it is a textobject
                PageItem pageItem = selected.get(0);
                PageItemComponent pic = editor.getSurfaceManager().getRenderedComponent(pageItem);
                // A group box with an active textbox is handled as that textbox, so the checks
                // below see a Textbox and its TextThingy rather than the group.
                if (pic instanceof GroupBox && ((GroupBox) pic).getActiveTextbox() != null) {
                    // we have a groupbox containing a textbox, substitute
                    // this textbox for the groupbox
                    // the result will be that the textbox keeps keyboard focus
                    // while the groupbox is informed of changes
                    // however since the grozupbox (now) returns an underlying
                    // textbox we will start handling the textbox because
                    // of the code below;
                    pic = ((GroupBox) pic).getActiveTextbox();
                    pageItem = pic.getPageItem();
                }
                if (pageItem instanceof Thingy) {
                    // A member of a group is left alone unless it is a TextThingy whose component
                    // is in edit state; the return comes after acceptChanges, so only pending text
                    // changes were committed.
                    if (((Thingy) pageItem).getGroupThingy() != null
                            && (!(pageItem instanceof TextThingy) || !pic.isEditState())) {
                        // TextThingies in a group are editable but in this case
                        // we don't
                        return;
                    }
                }
                if (pic instanceof Textbox) {
                    // Focus on the box's own text pane means the user is typing in it, so its text
                    // is aligned rather than the box moved.
                    boolean isEditState = ((Textbox) pic).getTextPane().hasFocus();
                    if (!isEditState) {
                        // When a different textbox has focus, text is aligned only if both share
                        // the same repeat pattern; e.g. two copies of one repeating box reformat
                        // the focused text, while an unrelated box is moved as an object instead.
                        if (editor.getActiveTextbox() != null && editor.getActiveTextbox().getTextPane().hasFocus()) {
                            if (editor.getActiveTextbox().getTextThingy().isRepeating()) {
                                if (editor.getActiveTextbox().getTextThingy().getThingyRepeatPattern() == ((Textbox) pic)
                                        .getTextThingy().getThingyRepeatPattern()) {
                                    alignText(e);
                                } else {
                                    edit = alignObject((Thingy) pageItem);
                                }
                            } else {
                                edit = alignObject((Thingy) pageItem);
                            }
                        } else {
                            edit = alignObject((Thingy) pageItem);
                        }
                    } else {
                        alignText(e);
                    }
                } else if (pageItem instanceof Thingy) {
                    edit = alignObject((Thingy) pageItem);
                }
                if (edit != null) {
                    deeds.add(edit);
                }
            } else if (selected.size() > 1) {
                // -- align all objects
                for (Object element : selected) {
                    PageItem pageItem = (PageItem) element;
                    if (pageItem instanceof Thingy) {
                        edit = alignObject((Thingy) pageItem);
                        if (edit != null) {
                            deeds.add(edit);
                        }
                    }
                }
            }

            // Tabletop edits stay applied but are not registered; an empty list is still passed
            // when nothing could be aligned.
            if (!tabletop) {
                editor.getEditorUndoManager().handleUndo(deeds, 10);
            }
        } else {
            // Any other source, such as a text pane or the bold, italic and underline buttons,
            // only formats text.
            alignText(e);
        }
    }

    /**
     * Runs the shared pane's action for this instance's NAME, and does nothing if the name has no
     * mapping. After it runs, a text component that fired the event keeps its selection
     * highlighted so the reformatted range stays visible.
     */
    private void alignText(ActionEvent e) {
        // -- a text stylesheet should be aligned
        Action command = editorPane.getActionMap().get(getValue(NAME));
        if (command != null) {
            command.actionPerformed(e);
            if (e.getSource() instanceof JTextComponent) {
                JTextComponent tc = (JTextComponent) e.getSource();
                tc.getCaret().setSelectionVisible(true);
            }
        }
    }

    /**
     * Returns null, moving nothing, in pattern view or when the item has no page or the page has
     * no booklet. Otherwise only x changes, y is kept, and the done edit is returned for the
     * caller to register.
     */
    private UndoableEdit alignObject(Thingy pageItem) {
        Page page = editor.getPagesHandler().getPageFor(pageItem);
        if (editor.isPatternView()) {
            return null;
        }
        if (page != null && page.getBooklet() != null) {
            Selnovik selnovik = editor.getActiveBook();
            Booklet content = selnovik.getContent();
            // -- is this an open book with left or right pages swapped?
            boolean outsideMarginIsLeft = false;
            // A non-book booklet on a single-sided surface always counts as having the outside
            // margin on the left; otherwise it follows the page's index in its booklet, so indices
            // 0, 2, 4 give true and 1, 3 give false.
            if (!page.getBooklet().isBook() && !editor.getSurfaceManager().isSGDoubleSided()) {
                outsideMarginIsLeft = true;
            } else {
                outsideMarginIsLeft = page.getBooklet().getPages().indexOf(page) % 2 == 0;
            }
            float x;
            float pageWidth = page.getWidth();
            float oMargin = content.getOutsideMargin();
            float iMargin = content.getInsideMargin();
            // Any name other than left or right, including JUSTIFY, centers the object between the
            // margins.
            if (LEFT_JUSTIFY.equals(getValue(AbstractAction.NAME))) {
                x = outsideMarginIsLeft ? iMargin : oMargin;
            } else if (RIGTH_JUSTIFY.equals(getValue(AbstractAction.NAME))) {
                float margin = outsideMarginIsLeft ? oMargin : iMargin;
                x = pageWidth - margin - pageItem.getWidth();
            } else {
                // Worked example with pageWidth 600, iMargin 40, oMargin 60, item width 100 and
                // outsideMarginIsLeft true: left gives x 40, right gives 600 - 60 - 100 = 440,
                // center gives (600 - 60 - 40) / 2 + 40 = 290, so x = 290 - 50 = 240.
                float pageCenter = outsideMarginIsLeft ? ((-oMargin - iMargin + pageWidth) / 2 + iMargin)
                        : ((-iMargin - oMargin + pageWidth) / 2 + oMargin);
                float w2 = pageItem.getWidth() / 2f;
                x = pageCenter - w2;
            }

            Point2D.Float newLocation = new Point2D.Float(x, pageItem.getY());
            RepositionComponentEdit undoableEdit = new RepositionComponentEdit(editor, pageItem, newLocation);
            // The move is applied here, not by the undo manager, so callers receive an edit that
            // has already been done.
            undoableEdit.doEdit();

            // -- notify the ruler
            editor.getSelectionProcessor().repaintRulers();

            editor.repaint();

            // Toolbar paragraph attributes are reset because an object was moved rather than text
            // aligned.
            editor.getFormattingToolBar().resetParagraphAttributes();
            return undoableEdit;
        }
        return null;
    }

    /**
     * Maps the command name to a tooltip resource key and returns null for any name not listed.
     */
    @Override
    public String getShortDescriptionKey() {
        String key = null;
        Object value = getValue(AbstractAction.NAME);
        if (LEFT_JUSTIFY.equals(value)) {
            key = "tooltip.AlignLeft";
        } else if (RIGTH_JUSTIFY.equals(value)) {
            key = "tooltip.AlignRight";
        } else if (CENTER_JUSTIFY.equals(value)) {
            key = "tooltip.AlignCenter";
        } else if (JUSTIFY.equals(value)) {
            key = "tooltip.Justify";
        } else if (FONT_BOLD.equals(value)) {
            key = "tooltip.Bold";
        } else if (FONT_ITALIC.equals(value)) {
            key = "tooltip.Italic";
        } else if (FONT_UNDERLINE.equals(value)) {
            key = "tooltip.Underline";
        }
        return key;
    }

    /**
     * Same mapping as the tooltip keys but to toolbar icon keys, again null for an unknown name.
     */
    @Override
    public String getIconKey() {
        String key = null;
        if (LEFT_JUSTIFY.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.LeftAlign";
        } else if (RIGTH_JUSTIFY.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.RightAlign";
        } else if (CENTER_JUSTIFY.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.CenterAlign";
        } else if (JUSTIFY.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.Justify";
        } else if (FONT_BOLD.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.Bold";
        } else if (FONT_ITALIC.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.Italics";
        } else if (FONT_UNDERLINE.equals(getValue(AbstractAction.NAME))) {
            key = "tbr.btn.Underline";
        }
        return key;
    }

    protected static float getMargin(PageItemComponent sic) {
        float margin = 0f;
        return margin;
    }

}

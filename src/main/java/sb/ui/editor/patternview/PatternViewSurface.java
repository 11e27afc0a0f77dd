/*
 * Editor surface for one side of the pattern view. It has no margins rectangle, ignores focus loss
 * and left presses on the surface, and allows editing only while interaction is enabled. It makes
 * the text panes of added text boxes editable, whether they are added directly or are members of
 * an added group, when the base surface allows editing.
 */
package sb.ui.editor.patternview;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;

import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.textbox.Textbox;
import sb.widget.WidgetManager;

public class PatternViewSurface extends EditorSurface {

    /**
     * One label shared by every surface; a Swing component has only one parent, so adding it to
     * one surface takes it away from any other.
     */
    private static final JLabel label = WidgetManager.getTextLabel("sb.ui.editor.patternview.noMatchingIdea");

    private PatternViewPage patternViewPage;

    public PatternViewSurface(Editor editor) {
        super(editor);
    }

    @Override
    public boolean isEditable(PageItemComponent pic) {
        // editable only while interaction is enabled
        return super.isEditable(pic) && interactionEnabled;
    }

    public PatternViewPage getPatternViewPage() {
        return patternViewPage;
    }

    public void setPatternViewPage(PatternViewPage page) {
        this.patternViewPage = page;
    }

    /**
     * Call this if we don't have the proxy for the selected idea
     */
    public void addNoIdeaMsg() {
        // The height is fixed at 50 and the label is centered on the current width, 25 pixels from
        // the top: on a surface 600 wide, a label 200 wide goes to x 200.
        label.setSize(label.getPreferredSize().width, 50);
        label.setLocation((getWidth() / 2) - (label.getWidth() / 2), 25);
        add(label, EditorSurface.DRAG_LAYER, 0);
    }

    @Override
    public void focusLost(FocusEvent e) {
        // no-op
    }

    @Override
    protected void surfaceLeftPressed(Component source, Point p) {
        // no-op
    }

    @Override
    public Rectangle getMarginsRect() {
        return null;
    }
    
    @Override
    public void addPageItemComponent(PageItemComponent pic) {
        super.addPageItemComponent(pic);
        // Uses the base-class check only, so the interactionEnabled condition of isEditable is not
        // applied here.
        if (pic instanceof Textbox) {
            if (super.isEditable(pic)) {
                BaseTextboxEditorPane editorPane = ((Textbox) pic).getTextPane();
                editorPane.setEditable(true);
                editorPane.setEnabled(true);
            }
        } else if (pic instanceof GroupBox) {
            GroupBox group = (GroupBox) pic;
            for (TextThingy textThingy : group.getGroupThingy().getAllTextThingies()) {
                // Each text member of the group is looked up through the group and treated as a
                // Textbox.
                Textbox textbox = (Textbox) group.getComponentByMember(textThingy);
                if (super.isEditable(textbox)) {
                    BaseTextboxEditorPane editorPane = textbox.getTextPane();
                    editorPane.setEditable(true);
                    editorPane.setEnabled(true);
                }
            }
        }
    }
}

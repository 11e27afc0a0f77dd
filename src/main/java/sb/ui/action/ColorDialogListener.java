/*
 * Drives a colour button in one of four modes (text highlight, line colour, font colour or fill
 * colour), chosen by the name given to the constructor. A click fetches the shared colour dialog,
 * configures its none, more and swatch buttons for that mode, and shows it under the button. The
 * swatch listener for the mode then reads the dialog's selected colour, updates the button's
 * colour stripe and applies the colour. Highlight and font colour go through background and
 * foreground text actions. Fill and line colour build formatting edits for each selected item,
 * including groups, and register them for undo.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JToggleButton;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.DrmManager;
import sb.biz.ObjectPropertyClearer;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.TextboxPane;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.ColorDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.FillColorEdit;
import sb.ui.undo.edits.FormattingEdit;
import sb.ui.undo.edits.LineColorEdit;
import sb.ui.undo.edits.group.GroupFormattingEdit;
import sb.util.BackgroundAction;
import sb.util.ForegroundAction;
import sb.util.bundle.LocaleBundle;
import sb.widget.ColorStripeIcon;

public class ColorDialogListener extends Formatting {

    /**
     * Holds the shared dialog from the editor's dialog manager, fetched again on each
     * actionPerformed; the inner listeners read the selected colour from it.
     */
    private ColorDialog colorDialog;
    /**
     * Stays null unless the button passed in is an AbstractButton; the inner listeners call
     * setColor on it, so they need such a button.
     */
    private ColorStripeIcon icn;
    private JComponent btnWithIcon;
    /**
     * Selects one of four modes. The is... checks compare it with == against the literals
     * "FONT-COLOR", "MORELINE-COLOR", "HILIGHT" and "FILL-COLOR", so only the same string
     * instance, such as a literal, matches.
     */
    private String name;

    public ColorDialogListener(final Editor editor, final String buttonName,
            final JComponent btnWithIcon) {
        super(editor);

        this.btnWithIcon = btnWithIcon;
        this.name = buttonName;
        if (btnWithIcon != null && btnWithIcon instanceof AbstractButton) {
            Icon icon = ((AbstractButton) btnWithIcon).getIcon();

            // The cast assumes that any button icon here is a ColorStripeIcon; another icon type
            // throws ClassCastException.
            icn = (ColorStripeIcon) icon;
        }
    }

    private String getNoneText() {
        String id;
        if (isHighlight()) {
            id = "sb.ui.SwatchColorChooser.None";
        } else if (isLineColor()) {
            id = "sb.ui.SwatchColorChooser.NoLine";
        } else if (isFontColor()) {
            id = "sb.ui.SwatchColorChooser.Automatic";
        } else if (isFillColor()) {
            id = "sb.ui.SwatchColorChooser.NoColor";
        } else {
            // Any name outside the four modes ends here, so actionPerformed fails for such a name
            // before the dialog is shown.
            throw new IllegalArgumentException();
        }

        return LocaleBundle.getText(id);
    }

    private boolean isFontColor() {
        return name == "FONT-COLOR";
    }

    private boolean isLineColor() {
        return name == "MORELINE-COLOR";
    }

    private boolean isHighlight() {
        return name == "HILIGHT";
    }

    private boolean isFillColor() {
        return name == "FILL-COLOR";
    }

    /**
     * Returns the listener for the dialog's "none" button that matches the mode, or null for an
     * unknown name; the font colour case passes null as its last argument.
     */
    public ActionListener getNoneListener() {
        if (isHighlight()) {
            return new NoHighlightListener(editor, colorDialog, icn);
        } else if (isLineColor()) {
            return new NoLineColorListener(editor, colorDialog, icn);
        } else if (isFontColor()) {
            return new AutomaticListener(editor, colorDialog, icn, null);
        } else if (isFillColor()) {
            return new NoColorListener(editor, colorDialog, icn);
        }

        return null;
    }

    private String getNoneName() {
        if (isHighlight()) {
            return "NONE";
        } else if (isLineColor()) {
            return "NOLINE";
        } else if (isFontColor()) {
            return "AUTOMATIC";
        } else if (isFillColor()) {
            return "NOCOLOR";
        }
        return null;
    }

    public void actionPerformed(final ActionEvent e) {
        // The dialog is shared, so its name, none button, more button and colour buttons are
        // reconfigured on every call for this button's mode.
        colorDialog = editor.getEditorDialogManager().getColorDialog();

        colorDialog.setName(name);
        colorDialog.configureNoneButton(getNoneText(), getNoneName(), getNoneListener());
        colorDialog.configureMoreButton(getMoreText());

        boolean isAdded = false;
        // Scans the dialog's focus listeners so that this code adds at most one
        // DialogFocusListener for the dialog, however often the button is clicked.
        for (FocusListener lst : colorDialog.getFocusListeners()) {
            if (lst instanceof DialogFocusListener
                    && ((DialogFocusListener) lst).getDialog() == colorDialog) {
                isAdded = true;
                break;
            }
        }

        if (!isAdded) {
            colorDialog.addFocusListener(new DialogFocusListener(colorDialog));
        }

        colorDialog.configureColorButtons(getActionListenerColor(name));

        // An already active dialog keeps its size and place; only its configuration above is
        // refreshed.
        if (colorDialog.isActive()) {
            return;
        }

        colorDialog.setSize(160, 180);
        colorDialog.setFocusableWindowState(true);
        colorDialog.requestFocus();

        // Places the dialog just under the button: a button at screen point (300, 50) and 22
        // pixels high gives a dialog at (300, 72). The button must be showing on screen for
        // getLocationOnScreen to succeed.
        int x = btnWithIcon.getLocationOnScreen().x;
        int y = (btnWithIcon.getLocationOnScreen().y)
                + btnWithIcon.getHeight();

        colorDialog.setLocation(x, y);
        colorDialog.setVisible(true);
    }

    protected ActionListener getActionListenerColor(final String type) {
        // Unlike the is... checks, this comparison ignores case, and any name that is not
        // highlight, line or font colour gets the fill listener.
        if (type.equalsIgnoreCase("HILIGHT")) {
            return new HilightColorListener();
        } else if (type.equalsIgnoreCase("MORELINE-COLOR")) {
            return new LineColorListener();
        } else {
            return type.equalsIgnoreCase("FONT-COLOR")
                    ? new FontColorListener()
                    : new FillColorListener();
        }
    }

    private String getMoreText() {
        String id;

        if (isHighlight() || isFontColor()) {
            id = "sb.ui.SwatchColorChooser.MoreColors";
        } else if (isLineColor()) {
            id = "sb.ui.SwatchColorChooser.MoreLineColor";
        } else if (isFillColor()) {
            id = "sb.ui.SwatchColorChooser.MoreFillColor";
        } else {
            throw new IllegalArgumentException();
        }

        return LocaleBundle.getText(id);
    }

    private void applyFillColor(final Color color) {
        editor.getTextEditsManager().acceptChanges();

        List<Thingy> selection = editor.getSelectionModel().getThingies();
        Collection<UndoableEdit> deeds = new ArrayList<UndoableEdit>(selection.size());
        boolean warningDisplayed = false;

        PageItemComponent focusComp = null;

        // change the fill color for all selected PageItems
        for (Thingy pageItem : selection) {
            // Items that DrmManager does not report as editable are skipped entirely: they get no
            // edit, are not a focus candidate and raise no warning.
            if (DrmManager.isEditable(pageItem)) {
                if (pageItem instanceof GroupThingy) {
                    GroupThingy groupThingy = (GroupThingy) pageItem;
                    CompoundEdit fillColorEdits =
                            new GroupFormattingEdit(groupThingy,
                            "sb.ui.undo.edits.FillColorEdit.PresentName");
                    // For a group, the members' fill edits are gathered into one compound edit,
                    // which is closed with end() before being recorded. The fill edit on the group
                    // itself is then done but not added to deeds.
                    gatherFillColorEdits(groupThingy, fillColorEdits, color);
                    fillColorEdits.end();
                    deeds.add(fillColorEdits);

                    new FillColorEdit(editor, groupThingy, color).doEdit();
                } else {
                    FormattingEdit bgColorEdit =
                            new FillColorEdit(editor, pageItem, color);
                    bgColorEdit.doEdit();
                    deeds.add(bgColorEdit);
                }
                PageItemComponent comp =
                        editor.getSurfaceManager().getRenderedComponent(pageItem);
                // Remembers the first selected item that has a rendered component;
                // handleSelectionFocus receives it after the loop.
                if (focusComp == null && comp != null) {
                    focusComp = comp;
                }

                // The flag is threaded through the loop, so later items know whether a warning has
                // already been shown.
                warningDisplayed = handleWarning(pageItem, warningDisplayed);
            }
        }

        handleSelectionFocus(selection, focusComp);

        // register edits
        boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();
        // Edits are registered for undo only when the selection is not on the tabletop; the colour
        // change itself has been done either way.
        if (!tabletop) {
            editor.getEditorUndoManager().handleUndo(deeds, 6);
        }

        editor.getDrawingToolBar().repaint();
        editor.getFormattingToolBar().repaint();
    }

    private void applyHighlight(final Color color, final ActionEvent e) {
        editor.getTextEditsManager().acceptChanges();

        // reuse BackgroundAction with the same ActionEvent
        ActionListener action = new BackgroundAction(editor,
                "set-background", color);

        action.actionPerformed(e);

        // Focus returns to the selected text pane when getActiveEditor finds one, and the drawing
        // and formatting toolbars are repainted afterwards.
        if (getActiveEditor(e) != null) {
            getActiveEditor(e).requestFocus();
        }
        editor.getDrawingToolBar().repaint();
        editor.getFormattingToolBar().repaint();
    }

    private void applyFontColor(final Color color, final ActionEvent e) {
        editor.getTextEditsManager().acceptChanges();

        ActionListener action = new ForegroundAction(editor,
                "set-foreground", color);

        action.actionPerformed(e);

        if (getActiveEditor(e) != null) {
            getActiveEditor(e).requestFocus();
        }
    }

    protected JEditorPane getActiveEditor(final ActionEvent e) {
        JEditorPane textEditorPane = null;

        // Looks only at the item returned by get() on the selection model and at its rendered
        // component.
        PageItem pageItem = editor.getSelectionModel().get();
        PageItemComponent component =
                editor.getSurfaceManager().getRenderedComponent(pageItem);

        // In this case no text pane is looked up, so the method returns null.
        if (component == null && e.getSource() instanceof JToggleButton) {
            // no rendered component: deselect the toggle button
            AbstractButton source = (AbstractButton) e.getSource();
            if (source.isSelected()) {
                source.setSelected(false);
            }
        } else {
            if (component instanceof Textbox) {
                textEditorPane = ((Textbox) component).getTextPane();
            }
        }

        if (textEditorPane instanceof TextboxPane) {
            TextboxPane pane = (TextboxPane) textEditorPane;
            // A text box whose text thingy DrmManager does not allow to be edited yields null, so
            // callers do not refocus it.
            if (!DrmManager.isEditable(pane.getTextbox().getTextThingy())) {
                return null;
            }
        }
        return textEditorPane;
    }

    private void applyLineColor(final Color color) {
        editor.getTextEditsManager().acceptChanges();

        List<Thingy> selection = editor.getSelectionModel().getThingies();
        // Warnings are checked for the whole selection before any colour changes, rather than item
        // by item as in applyFillColor.
        handleWarnings(selection);

        Collection<UndoableEdit> deeds = new ArrayList<UndoableEdit>(selection.size());

        PageItemComponent focusComp = null;

        // change the foreground color for all selected PageItems
        for (PageItem pageItem : selection) {
            if (pageItem instanceof Thingy) {
                if (pageItem instanceof GroupThingy) {
                    GroupThingy groupThingy = (GroupThingy) pageItem;
                    CompoundEdit lineColorEdits =
                            new GroupFormattingEdit(groupThingy,
                            "sb.ui.undo.edits.LineColorEdit.PresentName");
                    gatherLineColorEdits(groupThingy, lineColorEdits, color);
                    lineColorEdits.end();
                    deeds.add(lineColorEdits);

                    // As with fill, the group members' edits form one recorded compound edit. The
                    // group's own LineColorEdit, built from its current foreground colour, is done
                    // without being recorded.
                    new LineColorEdit(editor, groupThingy,
                            groupThingy.getForegroundColor(), color).doEdit();
                } else {
                    FormattingEdit lineColorEdit =
                            new LineColorEdit(editor, (Thingy) pageItem,
                            pageItem.getForegroundColor(), color);
                    lineColorEdit.doEdit();
                    deeds.add(lineColorEdit);
                }

                PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
                if (focusComp == null && comp != null) {
                    focusComp = comp;
                }
            }
        }

        handleSelectionFocus(selection, focusComp);

        editor.getDrawingToolBar().repaint();
        editor.getFormattingToolBar().repaint();

        // register edits
        boolean tabletop = editor.getSelectionModel().isSelectionOnTabletop();
        if (!tabletop) {
            editor.getEditorUndoManager().handleUndo(deeds, 7);
        }
    }

    private boolean handleWarnings(final Iterable<Thingy> selection) {
        boolean warningDisplayed = false;
        for (PageItem pageItem : selection) {
            warningDisplayed = handleWarning(pageItem, warningDisplayed);
        }

        return warningDisplayed;
    }

    private boolean handleWarning(final PageItem pageItem,
            final boolean warningDisplayed) {

        boolean isWarningDisplayed = warningDisplayed;
        // Only GraphicsThingy items are checked. The argument !warningDisplayed tells the check
        // whether it may still show a warning, and other items pass the flag on unchanged.
        if (pageItem instanceof GraphicsThingy) {
            isWarningDisplayed = ObjectPropertyClearer.checkToClearProperties(
                        editor, (Thingy) pageItem, !warningDisplayed);
        }

        return isWarningDisplayed;
    }

    /**
     * Each of the four listeners below reads the dialog's selected colour, shows it on the
     * button's colour stripe and applies it for its own mode.
     */
    private class LineColorListener implements ActionListener {

        public void actionPerformed(final ActionEvent e) {
            final Color color = colorDialog.getSelectedColor();
            icn.setColor(color);
            applyLineColor(color);
        }
    }

    private class HilightColorListener implements ActionListener {

        public void actionPerformed(final ActionEvent e) {
            final Color color = colorDialog.getSelectedColor();
            icn.setColor(color);
            applyHighlight(color, e);
        }
    }

    private class FontColorListener implements ActionListener {

        public void actionPerformed(final ActionEvent e) {
            final Color color = colorDialog.getSelectedColor();
            icn.setColor(color);
            applyFontColor(color, e);
        }
    }

    private class FillColorListener implements ActionListener {

        public void actionPerformed(final ActionEvent e) {
            final Color color = colorDialog.getSelectedColor();
            icn.setColor(color);
            applyFillColor(color);
        }
    }
}

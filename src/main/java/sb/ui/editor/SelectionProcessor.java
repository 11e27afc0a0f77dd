/*
 * Turns each change of the editor's selection into enabled or disabled states for the editor's
 * actions, menus and state flags, and moves the selection shadow on the rulers.
 * processSelectionChange is the entry point: init refreshes the cached selection list, the active
 * book and the lazily fetched managers, and preconfigure switches off actions that only some
 * selections turn back on. Then doConfigure runs one configure method per action group. Most rules
 * combine the selection's size and item types with DrmManager and Permissions checks and with
 * whether the selection's page is rendered on a surface. Several configure methods and
 * repaintRulers are public and call init themselves, so they can be run alone; the enabled flag
 * blocks only the full pass.
 */
package sb.ui.editor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.SwingUtilities;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.datatransfer.SBClipboard;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ThingyComponent;
import sb.model.Booklet;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.cutpaste.CutCopyUtils;
import sb.ui.editor.patternview.PatternViewPage;
import sb.ui.editor.studyguide.StudyGuidePanel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.util.FloatDimension;
import sb.util.Platform;
import sb.util.SBDocument;

/**
 * Handles the editor's selection change events by
 * configuring the editor actions for the current selection.
 */
public class SelectionProcessor {

    /**
     * The editor whose selection model, surface manager, rulers and action, state and menu
     * managers are read and configured.
     */
    private final Editor editor;
    /**
     * Working list of the selected items. init refills it from the selection model before each
     * pass, and the helpers that test the size or read the first item use this list rather than
     * the model.
     */
    private final List<PageItem> selections;
    private final SelectionModel selectionModel;
    /**
     * Fetched from the editor on the first init and then kept for the life of this processor.
     */
    private ActionsManager actionManager;
    private EditorMenuManager emm;
    /**
     * Active book as of the last init; may be null, which the empty-textboxes and align rules
     * treat as not editable.
     */
    private Selnovik activeSelnovik;
    /**
     * When false, processSelectionChange does nothing and every action keeps the state of the last
     * processed change.
     */
    private boolean enabled = true;

    /**
     * The selection model is read once here, so a processor is tied to the one editor passed in.
     */
    SelectionProcessor(Editor editor) {
        this.editor = editor;
        this.selectionModel = editor.getSelectionModel();
        this.selections = editor.getSelectionModel().getSelections();
    }

    /**
     * Reconfigures all editor actions for the current selection.
     */
    public void processSelectionChange() {
        // The whole pass is skipped while disabled; callers toggle this through setEnabled.
        if (enabled) {
            // init must run first, because every later step reads the refreshed selections, active
            // book and managers.
            init();
            // Resets the selection-specific actions before the configure methods decide on them.
            // The keyword, weblink and paragraph dialog actions are not set again by the steps
            // that follow, so they end each pass disabled.
            preconfigure();
            // Pattern view only configures actions; layout view also repaints the ruler shadows.
            if (editor.isPatternView()) {
                patternView();
            } else {
                processLayoutView();
            }
        }
    }

    /**
     * inits fields which will be used throughout the whole
     * process of selectionChange event.
     */
    private void init() {
        // Read on every pass because the active book can change between selection events.
        this.activeSelnovik = editor.getActiveBook();
        // Replaces the previous pass's contents with the model's current selections.
        selections.clear();
        selections.addAll(selectionModel.getSelections());
        // Managers are looked up on first use rather than in the constructor.
        if (actionManager == null) {
            actionManager = editor.getActionManager();
        }

        if (emm == null) {
            emm = editor.getEditorMenuManager();
        }

    }

    /**
     * Should be run only when main environment is in design layout mode.
     */
    private void processLayoutView() {
        doConfigure();
        // Runs after the actions are configured; repaintRulers calls init again and returns at
        // once in pattern view.
        repaintRulers();
    }

    /**
     * Should be run only when main environment is in Pattern View mode.
     */
    private void patternView() {
        doConfigure();
    }

    /**
     * Disables the actions that are enabled again
     * only for specific selections.
     */
    public void preconfigure() {
        actionManager.getOpenKeywordDialog().setEnabled(false);
        actionManager.getOpenWeblinkDialog().setEnabled(false);
        // Ordering is turned back on only by configureOrdering, which doConfigure runs later in
        // the same pass.
        editor.getEditorStateManager().setOrderingEnabled(false);
        actionManager.getOpenParagraphDialogAction().setEnabled(false);
    }

    /**
     * Configures all editor actions.
     */
    private void doConfigure() {
        // Order matters: configureFormatting runs before configureHighlighting and, when
        // formatting ends disabled, queues highlightCheck, which runs after this pass and
        // overwrites the highlighting state set here. configureJustify reads the editor's active
        // textbox before configureActiveTextbox updates it, while the page-number steps read it
        // afterwards.
        configureLayoutAction();
        configurePropertiesAction();
        configurePaste();
        configureEmptyTextboxesAction();
        configureFormatting();
        configureAlign();
        configureColoringAndLineStyle();
        configureCutDelete();
        configureCopy();
        configureHighlighting();
        configureAutoFill();
        configureJustify();
        configureActiveTextbox();
        configureImageEditor();
        configurePageNumbers();
        configurePageNumberProperties();
        configureGrouping();
        configureOrdering();
        configureSecurity();
        configureCreateContentKeys();
        configureLinking();
        configureStudyLinking();
        // Idea insertion is decided by the editor state manager itself once the actions are set.
        editor.getEditorStateManager().configureInsertIdea();
    }

    /**
     * Content keys can be created from editable selections
     * that are not on the tabletop and contain no idea.
     */
    private void configureCreateContentKeys() {
        // All five conditions must hold: an empty selection fails isObjectSelected, and
        // Permissions adds a book-level rule on top of the per-item DRM check.
        actionManager.getCreateContentkey().setEnabled(
                !selectionModel.isSelectionOnTabletop() &&
                isObjectSelected() &&
                !selectionModel.isIdeaInSelection() &&
                DrmManager.isEditable(selections) &&
                Permissions.isBookDrmManagementAllowed());
    }

    /**
     * If PatternView is selected, paste is enabled
     * only when textboxes are selected
     * since one can paste text to text only.
     */
    private void configurePaste() {
        // Three cases: pattern view needs only editable textboxes on a rendered page plus text on
        // the clipboard; one editable textbox in layout view needs text on the clipboard; any
        // other selection, including none, needs a non-empty clipboard, an editable active book
        // and permission to create objects.
        if (editor.isPatternView()) {
            boolean enable = isRendered();

            enable = enable && isSelectionOnlyTextboxes();
            enable = enable && isAllObjectsEditable();
            enable = enable && SBClipboard.getInstance().isTextOnClipboard();

            actionManager.getPaste().setEnabled(enable);
        } else if (isSingleSelection() && isEditableTextbox(selections.get(0))) {
            // Only text on the clipboard counts here, whatever else the clipboard holds.
            editor.getActionManager().getPaste().setEnabled(SBClipboard.getInstance().isTextOnClipboard());

        } else {
            boolean enable = !SBClipboard.getInstance().isEmpty();
            // In this branch the editability of the active book decides, not that of the selected
            // items.
            enable = enable && DrmManager.isEditable(editor.getActiveBook());
            enable = enable && Permissions.isObjectCreationAllowed();
            editor.getActionManager().getPaste().setEnabled(enable);
        }

    }

    /**
     * Enabled when the active book is editable with respect to DRM.
     */
    private void configureEmptyTextboxesAction() {
        // A null book disables the action without calling DrmManager, through short-circuit
        // evaluation.
        actionManager.getEmptyTextboxesAction().setEnabled(
                activeSelnovik != null && DrmManager.isEditable(activeSelnovik));
    }

    /**
     * Cut and Delete are disabled when
     * drm is set.
     */
    public void configureCutDelete() {
        // in PatternView only text selected in textboxes can be cut or deleted
        if (editor.isPatternView()) {
            // Every check must pass; each line keeps enable false once it is false, so text must
            // be selected inside an editable, rendered textbox.
            boolean enable = Permissions.isBookEditingAllowed();

            enable = enable && isSelectionOnlyTextboxes();
            enable = enable && isSelectionTextSelection();
            enable = enable && isAllObjectsEditable();
            enable = enable && isRendered();

            actionManager.getCut().setEnabled(enable);
            actionManager.getDeleteSelected().setEnabled(enable);
        } else {

            // Delete needs editing permission, editable items and a non-empty selection; cut also
            // requires canCopyIdea, so a selection holding an idea can be cut only with
            // idea-creation permission.
            boolean enable = Permissions.isBookEditingAllowed() &&
                    isAllObjectsEditable() && isObjectSelected();

            actionManager.getCut().setEnabled(
                    enable && canCopyIdea());
            actionManager.getDeleteSelected().setEnabled(enable);
        }
    }

    /**
     * states whether the selection is not empty
     * @return
     */
    private boolean isObjectSelected() {
        // Reads the working list, so it reflects the last init.
        return selections.size() > 0;
    }

    /**
     * Copy is disabled when
     * drm is set.
     */
    private void configureCopy() {
        // in PatternView only text selected in textboxes can be copied
        if (editor.isPatternView()) {
            // Same chain as cut and delete in pattern view, so the three actions always agree
            // there.
            boolean enable = Permissions.isBookEditingAllowed();

            enable = enable && isSelectionOnlyTextboxes();
            enable = enable && isSelectionTextSelection();
            enable = enable && isAllObjectsEditable();
            enable = enable && isRendered();

            actionManager.getCopy().setEnabled(enable);
        } else {
            boolean enable = Permissions.isBookEditingAllowed() &&
                    isObjectSelected() && isAllObjectsEditable();

            // Fallback for items that fail the normal check: a single textbox with selected text
            // may still be copied when DRM allows markup on it, for example a protected textbox
            // with one word highlighted.
            if (!enable && isSingleSelection() && isSelectionTextSelection()) {
                enable = DrmManager.isTextboxMarkupAllowed(selections.get(0));
            }

            // canCopyIdea applies to both the normal and the fallback result.
            actionManager.getCopy().setEnabled(enable && canCopyIdea());
        }
    }

    /**
     * Highlighting is enabled for a single editable textbox
     * or for selected text where markup is allowed.
     */
    private void configureHighlighting() {

        boolean rendered = (getRenderedSurface() != null);
        boolean isMarkup = false;
        // Markup only counts for a single item with non-blank text selected in it.
        if (isSingleSelection()) {
            isMarkup = DrmManager.isTextboxMarkupAllowed(selections.get(0)) &&
                    isSelectionTextSelection();
        }
        // The && chain stops at isSingleSelection, so selections.get(0) is never read for an empty
        // or multiple selection.
        editor.getEditorStateManager().setHighlightingEnabled(
                rendered && isSingleSelection() &&
                ((isEditableTextbox(selections.get(0))) || isMarkup));
    }

    /**
     * Body of the editor's configureFormatting method
     */
    private void configureFormatting() {

        // A missing or restricted surface blocks formatting in every case, including the group
        // fallback below.
        boolean surfaceEnabled = (getRenderedSurface() != null)
        && (getRenderedSurface().isRestricted() == false);
        // selections.get(0) is guarded by isSingleSelection through short-circuit evaluation.
        boolean isEnabled = isSingleSelection() &&
           isEditableTextbox(selections.get(0)) && surfaceEnabled;

        if (isEnabled) {
            // An editable textbox must also be in edit state; if the surface has no component for
            // it, the earlier result stands.
            PageItemComponent comp =
                    getRenderedSurface().getPageItemComponent(selections.get(0));
            if (comp != null) {
                isEnabled = comp.isEditState();
            }
        }

        // Second chance for a group: formatting applies to the group's active textbox when that
        // textbox's own thingy is editable.
        if (!isEnabled && isSingleSelection() && surfaceEnabled &&
                selections.get(0) instanceof GroupThingy) {

        	Textbox textbox = getActiveTextbox(selections.get(0));
        	isEnabled = (textbox != null) && DrmManager.isEditable(textbox.getThingy());
        }

        editor.getEditorStateManager().setFormattingEnabled(isEnabled);

        if (!isEnabled) {
            // Deferred with invokeLater so the check runs on the event thread after pending events
            // such as focus changes; its result replaces the value configureHighlighting sets
            // later in this pass.
            SwingUtilities.invokeLater(highlightCheck);
        }
    }

    /**
     * true if text is selected in a single textbox
     * that is being edited.
     */
    protected boolean isSelectedTextEditState() {
        if (isSelectionTextSelection() && isSingleSelection()) {
            PageItemComponent component = editor.getSurfaceManager().getRenderedComponent(
                    selections.get(0));
            // A plain textbox counts only while its text pane has focus; a group counts whenever
            // it has an active textbox.
            if (component instanceof Textbox) {
                return ((Textbox) component).getTextPane().hasFocus();
            } else if (component instanceof GroupBox) {
                return ((GroupBox) component).getActiveTextbox() != null;
            }
        }
        return false;
    }


    /**
     * Body of the editor's configureAlign method
     */
    private void configureAlign() {

        // Case order: a single editable textbox only needs a rendered page, a selection made only
        // of ideas is never aligned, and anything else must pass the chain of checks below.
        if (isSingleSelection() &&
                isEditableTextbox(selections.get(0))) {
            actionManager.setAlign(getRenderedSurface() != null);
        } else if (isIdeasOnlySelection()) {
            actionManager.setAlign(false);
        } else {
            boolean enable = !editor.isPatternView();
            enable = enable && isObjectSelected();
            enable = enable && isAllObjectsEditable();
            enable = enable && (activeSelnovik != null);
            // DrmManager is reached only after the null check on activeSelnovik, through
            // short-circuit evaluation.
            enable = enable && DrmManager.isEditable(activeSelnovik);
            enable = enable && (getRenderedSurface() != null);
            // Objects on the tabletop surface cannot be aligned even when every other check
            // passes.
            enable = enable && (!(getRenderedSurface() instanceof TableTopSurface));
            actionManager.setAlign(enable);
        }

    }

    /**
     * Autofill is enabled for a single editable, non-repeating,
     * unlinked textbox on a content page that is not inside a group
     * and has no idea below it.
     */
    private void configureAutoFill() {

        boolean enable = isSingleSelection() && isEditableTextbox(selections.get(0));

        if (enable) {
            PageItem pageItem = selections.get(0);
            TextThingy textThingy;
            // The text comes from the selected textbox or, for a group, from its active textbox;
            // any other item type, or a group without an active textbox, disables autofill.
            if (pageItem instanceof TextThingy) {
                textThingy = (TextThingy) pageItem;
            } else if (pageItem instanceof GroupThingy) {
                Textbox textbox = getActiveTextbox(pageItem);
                textThingy = (textbox == null ? null : textbox.getTextThingy());
            } else {
                textThingy = null;
            }

            if (textThingy == null) {
                enable = false;
            } else {

                // The flag is recomputed from the view mode; each following line can only keep it
                // or clear it.
                enable = !editor.isPatternView();

                enable = enable && !textThingy.isRepeating();
                // getPageFor is reached only when earlier checks passed; the page's type must be a
                // content page.
                enable = enable && editor.getPagesHandler().getPageFor(textThingy)
                    .getPageType().isContentTypePage();

                // A textbox that already has a linked child is excluded.
                enable = enable && textThingy.getLinkChild() == null;

                enable = enable && textThingy.getBook() != null;

                // autofill is not functional when the selected object is inside a group.
                enable = enable && (textThingy.getGroupThingy() == null);

                // Runs last, after the page and book checks, since it walks all ideas on the
                // textbox's page.
                enable = enable && ! hasIdeaBelow( textThingy );

            }
        }

        editor.getActionManager().getAutofillChainAction().setEnabled(enable);
    }

    /**
     * Body of the editor's Configure Active Textbox method
     */
    private void configureActiveTextbox() {
        // Only a single editable textbox replaces the active textbox; otherwise the previous one
        // stays. The value passed is null when no component renders the item.
        if (isSingleSelection() &&
                isEditableTextbox(selections.get(0))) {
            editor.setActiveTextbox(getActiveTextbox(selections.get(0)));
        }
    }

    /**
     * The image editor is enabled for a single editable, non-empty image.
     */
    public void configureImageEditor() {

        // Editability is checked over the whole working list, suitability only for the selection
        // model's current item.
        actionManager.getOpenImageEditor().setEnabled(
                isAllObjectsEditable() && isImageEditorSuitable());
    }

    /**
     * Line colour and line style need at least one selected item that is neither media nor an
     * idea; fill colour also excludes images and line graphics. Example: an image and a line
     * together enable line colouring and style but not fill.
     */
    private void configureColoringAndLineStyle() {

        boolean editable = isObjectSelected() && isAllObjectsEditable();
        boolean colorable = isSelectionFillable();
        boolean lineable = isSelectionLineable();

        // coloring selected objects is allowed
        // if at least one of them is not an idea, media, image or line
        editor.getEditorStateManager().setLineColoringEnabled(editable && lineable);
        editor.getEditorStateManager().setLineStyleEnabled(editable && lineable);
        editor.getEditorStateManager().setColoringEnabled(editable && colorable);
    }
    /**
     * Body of the editors configureProperties method
     */
    private void configurePropertiesAction() {
        // Disabled for an empty selection and whenever any selected thingy sits inside a group.
        actionManager.getObjectPropertiesAction().
                setEnabled(isObjectSelected() && !isSelectedInGroup());

    }

    /**
     * The layout action needs exactly one thingy, outside any group, in layout view.
     */
    private void configureLayoutAction() {

        boolean enable = isSingleSelection();

        if (enable) {
            PageItem pageItem = selections.get(0);
            enable = pageItem instanceof Thingy;
            enable = enable && !isSelectedInGroup();
            enable = enable && !editor.isPatternView();

            // on Mac the layout action is pointed to the currently selected thingy
            Thingy thingy = actionManager.getThingyLayoutAction().getThingy();

            // Retargeted only when the action already points at a different thingy; an action
            // holding no thingy is left untouched.
            if (Platform.isMac()  && (pageItem instanceof Thingy) &&
                    (thingy != null) && !thingy.equals(pageItem)) {
                actionManager.getThingyLayoutAction().setThingy((Thingy) pageItem);
            }
        }
        actionManager.getThingyLayoutAction().setEnabled(enable);
    }

    /**
     * Configures the link and unlink textbox actions.
     */
    public void configureLinking() {
        // Both link actions need one editable textbox, a selection off the tabletop and layout
        // view; link also needs a textbox that can be a parent, unlink one that has a linked
        // child.
        boolean editable = isSingleSelection() &&
                isEditableTextbox(selections.get(0));

        boolean tabletop = selectionModel.isSelectionOnTabletop();
        boolean isLayout = editor.isLayoutView();
        actionManager.getLinkTextbox().setEnabled(!tabletop && editable
                && hasLinkableTextbox() && isLayout);
        actionManager.getUnlinkTextbox().setEnabled(!tabletop && editable
                && hasUnlinkableTextbox() && isLayout);
    }

    /**
     * The study link action is enabled for a single unlinked item
     * of an editable book that has a study guide.
     */
    public void configureStudyLinking() {
        if (isSingleSelection()) {
            PageItem item = selections.get(0);
            // A book-less item counts as having no study guide, so the action stays off.
            boolean sgPresented = (item.getBook() != null) ? (item.getBook().getStudyGuide() != null) : false;
            boolean editable = DrmManager.isEditable(item.getBook());
            // An item that already carries a study link cannot be linked again.
            boolean enableLink = (item.getStudyLink() == null);
            boolean tabletop = selectionModel.isSelectionOnTabletop();
            actionManager.getStudyLink().setEnabled(!tabletop && enableLink && editable && sgPresented);
        } else {
            actionManager.getStudyLink().setEnabled(false);
        }
    }

    /**
     * Page numbers can be inserted only into one editable textbox that currently has a rendered
     * component.
     */
    public void configurePageNumbers() {
        boolean pageNumbersAllowed =
                isSingleSelection() &&
                isEditableTextbox(selections.get(0))
                && editor.getSurfaceManager().getRenderedComponent(selections.get(0)) != null;
        editor.getActionManager().getInsertPageNumber().setEnabled(pageNumbersAllowed);
    }

    /**
     * The dialog action is set twice; the second call, which also needs a page-numbering element
     * at the caret of the active textbox, decides the final state.
     */
    public void configurePageNumberProperties() {

        boolean surfaceEnabled = (getRenderedSurface() != null) && (getRenderedSurface().isRestricted() == false);
        actionManager.getOpenPNPropertiesDialog().setEnabled((isSingleSelection() &&
                isEditableTextbox(selections.get(0))) && surfaceEnabled && isEditState());

        // the page numbering dialog is enabled only if text is selected
        // and a page numbering element is at the caret
        boolean pn = false;
        // pn stays false without an active textbox, with blank or no selected text, or when the
        // textbox's text belongs to no book.
        if (editor.getActiveTextbox() != null) {
            Textbox textbox = editor.getActiveTextbox();
            String selectedText = textbox.getSelectedText();
            if (selectedText != null && selectedText.trim().length() > 0) {
                Selnovik selnovik = textbox.getTextThingy().getBook();
                if (selnovik != null) {
                    SBDocument doc = textbox.getDocument();
                    // The document is asked for an element at the caret position only, not across
                    // the whole selected range.
                    pn = doc.getPageNumberingElement(textbox.getCaretPosition()) != null;
                }
            }
        }
        editor.getActionManager().getOpenPNPropertiesDialog().setEnabled((isSingleSelection() &&
                isEditableTextbox(selections.get(0))) && surfaceEnabled && isEditState() && pn);

    }

    /**
     * Body of the Editor's configureJustify method
     *
     * Justify action is enabled for a single editable textbox
     * in edit state on an unrestricted surface.
     */
    private void configureJustify() {

        // Uses the same surface check as formatting, plus edit state of the editor's active
        // textbox.
        boolean surfaceEnabled = (getRenderedSurface() != null) && (getRenderedSurface().isRestricted() == false);
        actionManager.getJustifyAlign().setEnabled((isSingleSelection() &&
                isEditableTextbox(selections.get(0))) && surfaceEnabled && isEditState());

    }

    /**
     *  body for editor's configureGrouping method.
     */
    public void configureGrouping() {

        // Refreshes the working list so the method also works when called on its own.
        init();

        // Pattern view never groups or ungroups.
        if (editor.isPatternView()) {
            actionManager.getGroup().setEnabled(false);
            actionManager.getUngroup().setEnabled(false);
            return;
        }

        boolean group = false;
        boolean ungroup = false;

        if (isAllObjectsEditable()) {
            // A single group can be ungrouped; a single non-group item enables neither action.
            if (isSingleSelection()) {
                if (selections.get(0) instanceof GroupThingy) {
                    ungroup = true;
                }
            } else if (isMultipleSelection()) {
                // Grouping starts allowed; any item with a study link or an existing parent group
                // turns it off, and any group in the selection allows ungrouping. Null entries are
                // skipped.
                group = true;

                for (PageItem pageItem : selections) {
                    if (pageItem == null) {
                        continue;
                    }
                    if (pageItem.getStudyLink() != null) {
                        group = false;
                    }
                    if (pageItem instanceof Thingy) {
                        if (((Thingy) pageItem).getGroupThingy() != null) {
                            group = false;
                        }
                    }
                    if (pageItem instanceof GroupThingy) {
                        ungroup = true;
                    }
                }

                // check whether all selected objects are on the same page
                // if objects aren't on the same page don't allow grouping.
                PageItem firstPageItem = selections.get(0);
                // Items on different pages block both group and ungroup; items whose page is null
                // are not compared. Example: items on pages A, A, B clear both flags at the third
                // item.
                Page firstPage = firstPageItem.getPage();

                for (int i = 1; i < selections.size(); i++) {
                    PageItem pageItem = selections.get(i);
                    Page page = pageItem.getPage();

                    if (page != null && firstPage != null && !page.equals(firstPage)) {
                        group = false;
                        ungroup = false;
                    }
                }

                // Ideas, repeating thingies and linked textboxes block grouping only; ungrouping
                // is kept.
                if (group) {
                    // disable grouping if ideas, repeating or linked thingies are selected,
                    // but allow ungrouping.
                    if (selectionModel.isIdeaInSelection()
                            || isRepeatingInSelection()
                            || isLinkInSelection()) {
                        group = false;
                    }
                }
            }
        }

        actionManager.getGroup().setEnabled(group);
        actionManager.getUngroup().setEnabled(ungroup);
        // The Group menu stays available while either action is.
        editor.getEditorMenuBar().getMnuGroup().setEnabled(group || ungroup);
    }

    /**
     * body for editor's configureSecurity method
     */
    public void configureSecurity() {
        init();

        // Any non-empty editable selection that is not made only of ideas; a mix of ideas and
        // thingies qualifies.
        boolean isEnabled = (selections.size() > 0) && isAllObjectsEditable()
                && (!isIdeasOnlySelection());

        // The three security levels are always enabled or disabled together.
        actionManager.getSecurityCannotUse().setEnabled(isEnabled);
        actionManager.getSecurityPublic().setEnabled(isEnabled);
        actionManager.getSecurityMustUse().setEnabled(isEnabled);
    }

    /**
     * Ordering is disabled if any idea or grouped thingy is selected.
     */
    public void configureOrdering() {
        init();

        if (editor.isPatternView()) {
            editor.getEditorStateManager().setOrderingEnabled(false);
            return;
        }

        boolean ordering = false;
        // Items on the tabletop qualify even when the editability check would fail.
        if (selectionModel.isSelectionOnTabletop() ||
                isAllObjectsEditable()) {

            PageItem pageItem = selectionModel.get();
            // The model's current item must exist and lie on a page that is not a pattern-view
            // page.
            if (pageItem != null && !(pageItem.getPage() instanceof PatternViewPage)) {
                ordering = true;
                // Any idea or grouped thingy clears the flag; the loop goes on but nothing sets it
                // back.
                for (PageItem curPageItem : selectionModel.getSelections()) {
                    if (curPageItem instanceof Idea ||
                            ((Thingy) curPageItem).getGroupThingy() != null) {
                        ordering = false;
                        continue;
                    }
                }
            }
        }
        editor.getEditorStateManager().setOrderingEnabled(ordering);
    }

    private boolean isMultipleSelection() {
        return selections.size() > 1;
    }

    /**
     * Body for Editor's method isSingleSelection()
     * @return
     */
    private boolean isSingleSelection() {
        return selections.size() == 1;
    }

    /**
     * True only when the list is non-empty and every item is an idea; an empty list gives false.
     */
    private boolean isIdeasOnlySelection() {
        for (int i = 0; i < selections.size(); i++) {
            if (!(selections.get(i) instanceof Idea)) {
                return false;
            }
        }
        return selections.size() > 0;
    }

    /**
     * Looks up the textbox of the given
     * selected component or group thingy.
     * @param pageItem
     * @return
     */
    private Textbox getActiveTextbox(PageItem pageItem) {
        Textbox textbox = null;

        if (pageItem instanceof Thingy) {
            Thingy thingy = (Thingy) pageItem;

            // A repeating thingy is looked up through CutCopyUtils.getRepeatingComponent instead
            // of the surface manager; both paths unwrap a group to its active textbox.
            // Non-thingies, unrendered items and groups without an active textbox give null.
            if (thingy.isRepeating()) {
                ThingyComponent thingyComponent = CutCopyUtils.getRepeatingComponent(editor, thingy);
                if (thingyComponent instanceof Textbox) {
                    textbox = (Textbox) thingyComponent;
                } else if (thingyComponent instanceof GroupBox) {
                    textbox = ((GroupBox) thingyComponent).getActiveTextbox();
                }
            } else {
                PageItemComponent component = editor.getSurfaceManager().getRenderedComponent(pageItem);
                if (component instanceof Textbox) {
                    textbox = (Textbox) component;
                } else if (component instanceof GroupBox) {
                    textbox = ((GroupBox) component).getActiveTextbox();
                }
            }
        }
        return textbox;
    }

    /**
     * body for editors isEditState method.
     */
    private boolean isEditState() {
        // Depends on the editor's active textbox rather than the selection, so its answer follows
        // whatever configureActiveTextbox last set.
        return editor.getActiveTextbox() != null &&
                editor.getActiveTextbox().isEditState();
    }

    /**
     * true if an idea on the textbox's page lies below the textbox
     * @param textThingy
     * @return
     */
    private static boolean hasIdeaBelow(TextThingy textThingy) {
        // Compares each idea's top with the textbox's bottom edge: a textbox at y 1.0 with height
        // 2.0 ends at 3.0, so an idea at y 3.0 counts and one at 2.9 does not. Only ideas on the
        // textbox's own page are checked.
        Page page = textThingy.getPage();
        for (Idea idea : page.getIdeas()) {
            if (idea.getY() >= textThingy.getY() + textThingy.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the highlighting state after the current events are processed.
     */
    Runnable highlightCheck = new Runnable() {
        public void run() {
            // selections.get(0) is reached only after isSelectedTextEditState proved a single
            // selection, judged when run executes rather than when it was queued.
            boolean isHighlightEnabled = isSelectedTextEditState()
            && DrmManager.isTextboxMarkupAllowed(selections.get(0));
            editor.getEditorStateManager().setHighlightingEnabled(isHighlightEnabled);
        }
    };

    /**
     * @return the surface rendering the page of the selection
     */
    private Surface getRenderedSurface() {
        // Looked up by the selection model's page; null means that page is not rendered, which
        // disables most text actions.
        return editor.getSurfaceManager().getSurfaceForPage(selectionModel.getPage());
    }

    private boolean isRendered() {
        return this.getRenderedSurface() != null;
    }

    /**
     *  Textbox that is selected and has a selection in it.
     */
    public boolean isSelectionTextSelection() {
        PageItem selection = selectionModel.get();

        if (selection instanceof TextThingy) {
            SurfaceManager surfaceManager = editor.getSurfaceManager();
            // A rendered TextThingy's component is used as a Textbox; whitespace-only selected
            // text does not count.
            Textbox textbox = (Textbox) surfaceManager.getRenderedComponent(selection);
            if (textbox != null) {
                String selText = textbox.getTextPane().getSelectedText();
                if (selText != null && selText.trim().length() > 0) {
                    return true;
                }
                // A repeating textbox in a double-sided study guide is also shown on the opposing
                // page's surface, so text selected there counts as well.
                if (((Thingy) selection).isRepeating()
                        && surfaceManager.isSGDoubleSided()) {
                    BookletPageSurface surface = (BookletPageSurface) textbox.getSurface();
                    BookletPageSurface opposingSurface =
                            surface.getTableTopSurface().getOpposingSurface(surface);
                    textbox = (Textbox) opposingSurface.getPageItemComponent(selection);
                    if (textbox != null) {
                        selText = textbox.getTextPane().getSelectedText();
                        if (selText != null && selText.trim().length() > 0) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * is there a linked textbox in list
     */
    private boolean isLinkInSelection() {
        // Scans the model's list and returns true at the first linked textbox.
        List<PageItem> selection = selectionModel.getSelections();
        for (PageItem component : selection) {
            if (component instanceof TextThingy) {
                TextThingy thingy = (TextThingy) component;
                if (thingy.isLinked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A selection holding an idea needs idea-creation permission for cut and copy; without an idea
     * this check always passes.
     */
    protected boolean canCopyIdea() {
        return !isIdeaInSelection() || Permissions.isIdeaCreationAllowed();
    }


    /**
     * is there an Idea in list
     */
    private boolean isIdeaInSelection() {
        // Scans the model's list rather than the working list.
        List<PageItem> selection = selectionModel.getSelections();
        for (PageItem component : selection) {
            if (component instanceof Idea) {
                return true;
            }
        }
        return false;
    }

    /**
     * true if there is a repeating thingie in the selection
     */
    private boolean isRepeatingInSelection() {
        for (PageItem component : selectionModel.getSelections()) {
            if (component instanceof Thingy) {
                Thingy thingy = (Thingy) component;
                if (thingy.isRepeating()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
        * repaints the selection shadow on the editor and study guide rulers
        */
        public void repaintRulers() {
            // init is called so the method works when invoked on its own, outside a full pass.
            init();
            if (editor.isPatternView()) {
                return;
            }

            Ruler horRuler;
            Ruler verRuler;

            // Full-screen mode has its own pair of rulers.
            if (editor.isFullScreen()) {
                horRuler = editor.getFullScreenWindow().getHorizontalRuler();
                verRuler = editor.getFullScreenWindow().getVerticalRuler();
            } else {
                horRuler = editor.getHorizontalRuler();
                verRuler = editor.getVerticalRuler();
            }

            StudyGuidePanel studyGuide = editor.getStudyGuidePanel();

            // No items or several items: shadows are cleared on the main and study guide rulers
            // rather than drawn.
            if (selections.isEmpty() || isMultipleSelection()) {
                if (horRuler != null) {
                    horRuler.setShadow(null);
                    horRuler.repaint();
                }
                if (verRuler != null) {
                    verRuler.setShadow(null);
                    verRuler.repaint();
                }
                handleSgRulers(editor);
            } else {
                // From here exactly one item is selected; nothing is drawn when its page is not
                // rendered.
                Surface surface = getRenderedSurface();

                if (surface == null || selectionModel.getSelections().isEmpty()) {
                    return;
                }

                // The status bar always receives bounds; an empty rectangle is passed when none
                // can be computed, for example for an idea without a rendered component.
                Rectangle2D bounds = getSelectionBounds();
                if (bounds == null) {
                    bounds = new Rectangle2D.Float();
                }
                editor.getStatusBar().setSelectionBounds(bounds, selectionModel.get());

                if ((surface instanceof BookletPageSurface) || (surface instanceof TableTopSurface)) {
                    if ((horRuler != null) && (verRuler != null)) {
                        // For an idea the x comes from the idea's page x instead of the selection
                        // location.
                        Point2D.Float p = selectionModel.getLocation();
                        if (selectionModel.isIdeaInSelection()) {
                            Idea idea = (Idea) selectionModel.get(0);
                            p.x = idea.getPageX();
                        }
                        // Model coordinates become surface pixels, then translate maps them into
                        // the ruler owner's coordinates; the shadow is a rectangle of that point
                        // and the selection's size.
                        Point surfacePoint = surface.getSurfacePoint(p);
                        translate(surfacePoint, surface);
                        FloatDimension d = getDimension();
                        Dimension surfaceDimension = surface.getSurfaceDimension(d);
                        // An idea's shadow height is its component's pixel height rather than its
                        // model height.
                        if (selectionModel.isIdeaInSelection()) {
                            IdeaComponent ic = (IdeaComponent) surface.getPageItemComponent(selectionModel.get(0));
                            if (ic != null) {
                                surfaceDimension.height = ic.getHeight();
                            }
                        }
                        // On a study guide page the shadow goes to the full-screen rulers or,
                        // docked, to the study guide panel's rulers while the main rulers are
                        // cleared; other pages draw on the main rulers and clear the study guide
                        // rulers.
                        if (surface.getPage().isStudyGuidePage()) {
                            if (editor.isFullScreen()) {
                                editor.getFullScreenWindow().getHorizontalRuler().setShadow(new Rectangle(surfacePoint, surfaceDimension));
                                editor.getFullScreenWindow().getHorizontalRuler().repaint();

                                editor.getFullScreenWindow().getVerticalRuler().setShadow(new Rectangle(surfacePoint, surfaceDimension));
                                editor.getFullScreenWindow().getVerticalRuler().repaint();
                            } else {
                                if (studyGuide.getHorizontalRuler() != null) {
                                    studyGuide.getHorizontalRuler().setShadow(new Rectangle(surfacePoint, surfaceDimension));
                                    studyGuide.getHorizontalRuler().repaint();
                                }
                                if (studyGuide.getVerticalRuler() != null) {
                                    studyGuide.getVerticalRuler().setShadow(new Rectangle(surfacePoint, surfaceDimension));
                                    studyGuide.getVerticalRuler().repaint();
                                }

                                horRuler.setShadow(null);
                                verRuler.setShadow(null);
                            }
                        } else {
                            horRuler.setShadow(new Rectangle(surfacePoint, surfaceDimension));
                            verRuler.setShadow(new Rectangle(surfacePoint, surfaceDimension));
                            handleSgRulers(editor);
                        }
                        horRuler.repaint();
                        verRuler.repaint();
                    }
                } else {
                    // Any other surface type shows the shadow on the full-screen rulers in
                    // full-screen mode and on the study guide rulers otherwise, clearing the main
                    // rulers.
                    Point2D.Float p = selectionModel.getLocation();
                    Point surfacePoint = surface.getSurfacePoint(p);
                    translate(surfacePoint, surface);
                    FloatDimension d = getDimension();
                    Dimension surfaceDimension = surface.getSurfaceDimension(d);
                    if (selectionModel.isIdeaInSelection()) {
                        IdeaComponent ic = (IdeaComponent) surface.getPageItemComponent(selectionModel.get(0));
                        if (ic != null) {
                            surfaceDimension.height = ic.getHeight();
                        }
                    }

                    if (editor.isFullScreen()) {
                        horRuler.setShadow(new Rectangle(surfacePoint, surfaceDimension));
                        verRuler.setShadow(new Rectangle(surfacePoint, surfaceDimension));
                        horRuler.repaint();
                        verRuler.repaint();
                    } else {
                        studyGuide.getHorizontalRuler().setShadow(new Rectangle(surfacePoint, surfaceDimension));
                        studyGuide.getVerticalRuler().setShadow(new Rectangle(surfacePoint, surfaceDimension));
                        studyGuide.getHorizontalRuler().repaint();
                        studyGuide.getVerticalRuler().repaint();
                        horRuler.setShadow(null);
                        verRuler.setShadow(null);
                    }
                }
            }
        }

    /**
     * Translates a surface point to the coordinates of its ruler owner.
     * @param p
     * @param surface
     */
    public void translate(Point p, Surface surface) {
        // Tabletop points and a null surface are left unchanged; study guide surfaces are mapped
        // by the panel that shows them, which differs in full-screen mode.
        if ((surface != null) && !(surface instanceof TableTopSurface)) {
            if (surface instanceof StudyGuideSurface) {
                if (editor.isFullScreen()) {
                    editor.getFullScreenWindow().getStudyGuidePanel().translateSurfacePoint(p);
                } else {
                    editor.getStudyGuidePanel().translateSurfacePoint(p);
                }
            } else {
                surface.translateSurfacePoint(p);
            }
        }
    }

    /**
     * returns bounds of objects just in selectionmodel
     * usage: status bar
     *
     * @return
     */
    private Rectangle2D getSelectionBounds() {
        Rectangle2D.Float result = null;

        Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null) {
            Booklet content = selnovik.getContent();
            // Ideas span the text width, the area width minus both margins: 8.5 wide with a 0.5
            // outside and a 0.75 inside margin gives 7.25.
            float ideaWidth = selnovik.getActualArea().width;
            ideaWidth = ideaWidth - content.getOutsideMargin() - content.getInsideMargin();

            for (int i = 0; i < selectionModel.size(); i++) {
                PageItem pageItem = selectionModel.get(i);
                if (pageItem instanceof Thingy) {
                    Thingy thingy = (Thingy) pageItem;
                    // Grouped thingies contribute their top group's bounds, so a group is measured
                    // as a whole.
                    if (thingy.getTopGroupThingy() != null) {
                        thingy = thingy.getTopGroupThingy();
                    }
                    // The first item sets the rectangle; later items grow it to the union through
                    // add.
                    if (result == null) {
                        result = new Rectangle2D.Float(thingy.getX(), thingy.getY(),
                                thingy.getWidth(), thingy.getHeight());
                    } else {
                        result.add(new Rectangle2D.Float(thingy.getX(), thingy.getY(),
                                thingy.getWidth(), thingy.getHeight()));
                    }
                } else if (pageItem instanceof Idea) {
                    Idea idea = (Idea) pageItem;

                    // Even page indexes start at the inside margin and odd ones at the outside
                    // margin: indexes 0 and 2 use the inside margin, 1 the outside one.
                    int index = content.getPages().indexOf(idea.getPage());
                    float ideaX;
                    if (index % 2 == 0) {
                        ideaX = content.getInsideMargin();
                    } else {
                        ideaX = content.getOutsideMargin();
                    }

                    IdeaComponent component = (IdeaComponent) editor.getSurfaceManager().getRenderedComponent(pageItem);
                    if (component == null) {
                        // A single unrendered idea makes the whole result null.
                        return null;
                    }
                    // The pixel height plus 20 pixels is converted to inches with
                    // Ruler.pixelToInch, matching the model units of the other bounds.
                    int h = component.getOriginalHeight() + 20;
                    if (result == null) {
                        result = new Rectangle2D.Float(ideaX, idea.getY(),
                                ideaWidth,
                                Ruler.pixelToInch(h));
                    } else {
                        result.add(new Rectangle2D.Float(ideaX, idea.getY(),
                                ideaWidth,
                                Ruler.pixelToInch(h)));
                    }
                }
            }
        } else {
            // Without an active book only thingies are measured, with their own bounds and no
            // group substitution; ideas are ignored, and a selection without thingies gives null.
            for (int i = 0; i < selectionModel.size(); i++) {
                PageItem pageItem = selectionModel.get(i);
                if (pageItem instanceof Thingy) {
                    Thingy thingy = (Thingy) pageItem;

                    if (result == null) {
                        result = new Rectangle2D.Float(thingy.getX(), thingy.getY(),
                                thingy.getWidth(), thingy.getHeight());
                    } else {
                        result.add(new Rectangle2D.Float(thingy.getX(), thingy.getY(),
                                thingy.getWidth(), thingy.getHeight()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears the shadow on each study guide ruler that exists and repaints it; the branches differ
     * only in whether the panel itself is checked for null.
     */
    private static void handleSgRulers(Editor editor) {

        StudyGuidePanel studyGuide = editor.getStudyGuidePanel();
        if (editor.getSurfaceManager().isSGDoubleSided()) {
            if (studyGuide.getHorizontalRuler() != null) {
                studyGuide.getHorizontalRuler().setShadow(null);
                studyGuide.getHorizontalRuler().repaint();
            }
            if (studyGuide.getVerticalRuler() != null) {
                studyGuide.getVerticalRuler().setShadow(null);
                studyGuide.getVerticalRuler().repaint();
            }
        } else {
            if (studyGuide != null) {
                if (studyGuide.getHorizontalRuler() != null) {
                    studyGuide.getHorizontalRuler().setShadow(null);
                    studyGuide.getHorizontalRuler().repaint();
                }
                if (studyGuide.getVerticalRuler() != null) {
                    studyGuide.getVerticalRuler().setShadow(null);
                    studyGuide.getVerticalRuler().repaint();
                }
            }
        }
    }

    /**
     * Returns true at the first item that is not an idea, media, image or line graphic; an empty
     * selection gives false.
     */
    private boolean isSelectionFillable() {
        for (PageItem pageItem : selectionModel.getSelections()) {
            boolean isIdea = pageItem instanceof Idea;
            boolean isMedia = pageItem instanceof MediaThingy;
            boolean isImage = pageItem instanceof ImageThingy;
            boolean isLine = pageItem instanceof GraphicsThingy &&
                    ((GraphicsThingy) pageItem).isLine();

            if (isMedia || isLine || isImage || isIdea) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan with a shorter exclusion list: only media and ideas are skipped.
     */
    private boolean isSelectionLineable() {
        for (PageItem pageItem : selectionModel.getSelections()) {
            boolean isMedia = pageItem instanceof MediaThingy;
            boolean isIdea = pageItem instanceof Idea;
            if (isMedia || isIdea) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * true if a selected textbox has a linked child
     *
     * @return
     */
    private boolean hasUnlinkableTextbox() {
        for (PageItem pageItem : selectionModel.getSelections()) {
            if (pageItem instanceof TextThingy) {
                if (((TextThingy) pageItem).getLinkChild() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any selected textbox reports canBeParent.
     */
    private boolean hasLinkableTextbox() {
        for (PageItem pageItem : selectionModel.getSelections()) {
            if (pageItem instanceof TextThingy) {
                if (((TextThingy) pageItem).canBeParent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Size of the selection from its location to its far edges, in model units.
     */
    private FloatDimension getDimension() {
        return new FloatDimension(getWidth(), getHeight());
    }

    /**
     * Uses the item with the largest x: its right edge minus the selection's x. Example: location
     * x 1.0 and that item at x 3.0 with width 2.0 give 4.0. An idea returns its page width
     * directly, and a grouped thingy uses its top group.
     */
    private float getWidth() {
        PageItem pageItem = selectionModel.get(getMaxXIndex());
        if (pageItem instanceof Idea) {
            Idea idea = (Idea) pageItem;
            return idea.getPageWidth();
        } else if ((pageItem instanceof Thingy) && ((Thingy) pageItem).getTopGroupThingy() != null) {
            pageItem = ((Thingy) pageItem).getTopGroupThingy();
        }
        Point2D.Float p = selectionModel.getLocation();
        return pageItem.getX() + pageItem.getWidth() - p.x;
    }

    /**
     * Same rule for height, using the item with the largest y; ideas get no special case here.
     */
    private float getHeight() {
        PageItem pageItem = selectionModel.get(getMaxYIndex());
        if ((pageItem instanceof Thingy) && ((Thingy) pageItem).getTopGroupThingy() != null) {
            pageItem = ((Thingy) pageItem).getTopGroupThingy();
        }
        Point2D.Float p = selectionModel.getLocation();
        return pageItem.getY() + pageItem.getHeight() - p.y;
    }

    /**
     * Ties keep the earliest index: x values 2, 5, 5 give index 1. An empty list gives 0.
     */
    private int getMaxXIndex() {
        float x = 0;
        int index = 0;
        List<PageItem> selection = selectionModel.getSelections();
        for (int i = 0; i < selection.size(); i++) {
            PageItem ic = selection.get(i);
            if (i == 0) {
                x = ic.getX();
            } else {
                if (ic.getX() > x) {
                    x = ic.getX();
                    index = i;
                }
            }
        }
        return index;
    }

    private int getMaxYIndex() {
        float y = 0;
        int index = 0;
        List<PageItem> selection = selectionModel.getSelections();
        for (int i = 0; i < selection.size(); i++) {
            PageItem ic = selection.get(i);
            if (i == 0) {
                y = ic.getY();
            } else {
                if (ic.getY() > y) {
                    y = ic.getY();
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Delegates to DrmManager over the working list filled by init.
     */
    private boolean isAllObjectsEditable() {
        return DrmManager.isAllObjectsEditable(this.selections);
    }

    /**
     * This selection will be true if all selected objects are textboxes
     * For PatternView, cut, copy, paste actions are available
     * only for selected textboxes
     * @return
     */
    private boolean isSelectionOnlyTextboxes() {

        // Any non-textbox item gives false, and an empty model gives false as well.
        for (int i = 0; i < selectionModel.size(); i++) {
            PageItem pageItem = selectionModel.get(i);

            if (!(pageItem instanceof TextThingy)) {
                return false;
            }
        }
        return selectionModel.size() != 0;
    }

    /**
     * true if the selection is a non-empty image
     * @return
     */
    private boolean isImageEditorSuitable() {
        // Only the selection model's current item is inspected.
        PageItem selection = selectionModel.get();
        if (selection instanceof ImageThingy) {
            ImageThingy box = (ImageThingy) selection;
            return !box.isEmpty();
        }
        return false;
    }

    /**
     * true if any selected thingy belongs to a group
     * @return
     */
    private boolean isSelectedInGroup() {

        // Returns true at the first selected thingy that has a parent group.
        for (int i = 0; i < selectionModel.size(); i++) {
            PageItem pageItem = selectionModel.get(i);

            if (pageItem instanceof Thingy) {
                Thingy thingy = (Thingy) pageItem;
                if (thingy.getGroupThingy() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If DRM abilities permit editing the textbox
     * (or the active textbox of a group) then method returns true.
     * Otherwise false.
     */
    private boolean isEditableTextbox(PageItem pageItem) {
        // A textbox needs only DRM editability; a group counts when its active textbox has
        // selected text or focus and that textbox's thingy is editable. Any other item type gives
        // false.
        if (pageItem instanceof TextThingy) {
            return DrmManager.isEditable(pageItem);

        } else if (pageItem instanceof GroupThingy) {
            final Textbox textbox = getActiveTextbox(pageItem);
            return (textbox != null) && ((textbox.getTextPane().getSelectedText() != null) ||
                    textbox.getTextPane().hasFocus())
                    && DrmManager.isEditable(textbox.getThingy());
        }
        return false;
    }

    /**
     * used to disable or enable the selection processor.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // While false, processSelectionChange does nothing; the public configure methods and
        // repaintRulers still run when called directly.
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}

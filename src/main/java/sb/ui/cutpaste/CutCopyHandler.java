package sb.ui.cutpaste;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.datatransfer.SBClipboard;
import sb.datatransfer.transferable.MultiTransferable;
import sb.dialog.EducatingDialog;
import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.action.IdeasHandler;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.text.view.Chain;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.AddDeleteIdeaEdit;
import sb.util.ExceptionHandler;
import sb.util.bundle.LocaleBundle;

/**
 * A runnable class handling the Cut and Copy operations in the Editor.
 * Tasks:
 * - parse selection
 * - cut / clear, copy components
 * - cut text / copy text
 * - create transferable for the contents of clipboard
 * - cache offset easy access for paste
 */
public class CutCopyHandler implements Runnable {

    private Editor editor;
    //stores PageItems for next step of paste hadling
    private List<PageItem> listToHandle = new ArrayList<>(0);
    private boolean cut;
    boolean plainTextCut;
    protected Surface copySurface;
    /**
     * Static, so a second handler on any editor returns at once while a cut or copy is running,
     * including one running on a background thread.
     */
    private static boolean inProgress = false;
    private CutCopyUpdater updater;

    public CutCopyHandler(Editor editor) {
        this.editor = editor;
        updater = new CutCopyUpdater(editor);
    }



     protected boolean isCut(){
        return cut;
    }

     public Surface getCopySurface() {
        return copySurface;
    }

    public void run() {
        // An empty selection, or a job already running, does nothing, so the finally block never
        // runs and edit actions stay as they are.
        if (inProgress || listToHandle.isEmpty()) {
            return;
        }
        try {
            // Cursor and action changes are queued to the Swing thread because run may be on a
            // worker thread for media selections.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    editor.getSurfaceManager().setNeedWaitCursor(true);
                    editor.getEditorStateManager().disableEditActions();
                }
            });
            inProgress = true;
            //creates new offset maps used in Paste handling
            editor.getPasteHandler().prepareHadler(listToHandle);
            editor.getTextEditsManager().updateOriginalContent(); //for undo text
            SBClipboard clipboard = SBClipboard.getInstance();
            // The clipboard is emptied and claimed before processCopy fills it, so a cut that
            // fails later still leaves the copied data.
            clipboard.clearContents();
            clipboard.setOwner(true);
            editor.getTransferManager().getSurfaceTransferHandler().setDraggedSurface(getCopySurface());
            // The copy is taken before any item is cleared; the cut below removes the model data
            // the copy is made from.
            processCopy();
            if (isCut()) {
                editor.getTextEditsManager().acceptChanges(); //for text items
                Surface targetSurface = null;
                //used to collect UndoableEdits gathered while performing the cut
                Collection<CutResult> results = new ArrayList<>(0);
                Collection<Surface> textBoxSurfaces = new ArrayList<>();

                final boolean isTextCut = isTextSelected();
                // The current caching flag is saved so it can be put back after the loop, whether
                // or not a compound text cut switched it on.
                final boolean cacheEdits = editor.getTextEditsManager().isCacheEdits();
                final boolean compoundTextCut = CutCopyUtils.isCompoundTextCut(editor, listToHandle);
                if (compoundTextCut) {
                    editor.getTextEditsManager().setCacheEdits(true);
                }

                Set<UndoableEdit> cachedEdits = editor.getTextEditsManager().getCached();
                CutResult currCut;
                for (int i = 0; i < listToHandle.size(); i++) {
                    PageItem pageItem = (PageItem) listToHandle.get(i);
                    editor.getStudyLinkManager().checkTool(pageItem);
                    PageItemComponent component = editor.getSurfaceManager().getRenderedComponent(pageItem);
                    //clears content from text thingy leaving its contour
                    if (pageItem instanceof TextThingy) {
                        editor.setActiveTool(null);
                        //check if its surface is known to handle cleaning it later.
                        if (component != null) {
                            Surface curSurface = component.getSurface();
                            if (curSurface != null && !textBoxSurfaces.contains(curSurface)) {
                                textBoxSurfaces.add(curSurface);
                            }
                        }
                    }
                    if (component != null) {//remember last active surface
                        targetSurface = component.getSurface();
                    }
                    try {
                        currCut = processCut(i);
                        // For a compound text cut, the cached text edits are folded into each
                        // result whose item was not removed. currCut is dereferenced here before
                        // the null check below.
                        if (compoundTextCut && !cachedEdits.isEmpty() && !currCut.isRemoved()) {
                            CutCopyUtils.handleCompoundTextEdits(editor, currCut, cachedEdits);
                        }
                        if (currCut != null) {
                            results.add(currCut);
                        }
                    } catch (InterruptedException e) {
                        //if there is only one item in the selection and the user canceled - abort cut,
                        //otherwise continue to cut other items
                        if (listToHandle.size() == 1) {
                            // With a single item, a cancel aborts the whole cut; with several, the
                            // cancelled item is skipped and the rest are still cut.
                            throw new InterruptedException();
                        }
                    }
                }
                editor.getTextEditsManager().setCacheEdits(cacheEdits);

                //extract compound edits from the results and register them
                if (editor.getEditorUndoManager().getActiveManager() != null) {
                    Collection<UndoableEdit> deeds = new ArrayList<>(results.size());
                    for (CutResult result : results) {
                        if (result.getEdit() != null) {
                            deeds.add(result.getEdit());
                        }
                    }
                    // All collected edits are handed over together, so one undo step reverts the
                    // whole cut.
                    editor.getEditorUndoManager().handleUndo(deeds, 4);
                }
                //refreshing editor functionality
                updater.updateEditor(results, cut, plainTextCut);

                // Cleared so a later run with no new selection returns at once.
                listToHandle.clear();
                //move the focus back to surface
                final Surface surface = targetSurface;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Focus is moved back to the surface only for component cuts; a text cut
                        // keeps focus in the textbox.
                        if (!isTextCut) {
                            if (surface != null) ((Component) surface).requestFocus();
                            //clear formatting tool
                            editor.getFormattingToolBar().setCharacterAttributes(null);
                        }
                    }
                });
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(this.getClass()).debug("Cut canceled ", ex); // no move or copy happens if user cancels
            return;
        } catch (IllegalStateException ex) {
            Logger.getLogger(this.getClass()).debug("Cut canceled ", ex); // no move or copy happens if restrictions are violated
            return;
        } catch (OutOfMemoryError ooe) {
            Logger.getLogger(this.getClass()).warn("", ooe);
            String message = LocaleBundle.getText("sb.ui.cutpaste.CutCopyHandler.OutOfMemory");
            String title = LocaleBundle.getText(Editor.getEditorId());
            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
            // After an out-of-memory error the user is warned and a collection is requested before
            // returning.
            System.gc();
            return;
        } catch (Throwable t) {
            //catches all throwables thrown by Swing and guys surrounding runnable
            ExceptionHandler.handle(t);
            return;
        } finally {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    editor.getSurfaceManager().setNeedWaitCursor(false);
                    editor.getEditorStateManager().enableEditActions();
                }
            });
            // The flag is reset in finally, so a failed or cancelled cut does not block later cut
            // or copy jobs.
            inProgress = false;
            // Paste is enabled even after a failure, since the clipboard was already cleared and
            // possibly filled.
            editor.getActionManager().getPaste().setEnabled(true);
        }
    }



    /**
     * Main method of this class is initiated by action performed on cut/copy menu items
     * @param cutRequested if true the cut is requested otherwise it is copy
     */
    public void doJob(boolean cutRequested) {
        if (!Permissions.isBookEditingAllowed()) {
            return; //book editing is not allowed
        }
        this.cut = cutRequested;
        listToHandle = gatherSelection();
        // The copy surface is worked out from the selection before any item is cleared.
        copySurface = CutCopyUtils.detectCopySurface(this.editor.getSurfaceManager(), listToHandle);
        //context holder for cut text
        plainTextCut = isTextSelected();

        //avoid cut in pattern view for pattern items. text items can be moved in thingy chain.
        if(cutRequested && !plainTextCut && editor.isPatternView()) {
            return;
        }

        //if there is a process heavy operation involved, like image cutting and pasting
        //then use the separate thread
        if (isMediaSelected()){
            (new Thread(this)).start();
        } else {
            run();
        }
    }

    /**
     * Gathers the current selection. If some pageItems inheriting from Thingy are restricted for editing
     * by current user they are filtered to not mess with the clipboard contents.
     * @return gathered items
     */
    public List<PageItem> gatherSelection() {
        List<PageItem> selection = new ArrayList<>(0);
        Selnovik selnovik = editor.getActiveBook();
        boolean selectionOnTabletop = editor.getSelectionModel().isSelectionOnTabletop();
        SelnovikUser user = UserManager.getActiveUser();

        // Selection is gathered only from an editable or absent book, or from the tabletop;
        // otherwise an empty list is returned and run does nothing.
        if ((selnovik == null || DrmManager.isEditable(selnovik)) || selectionOnTabletop) {
            Object treeBook = editor.getOutlineEditorTree(true);
            Object treeSG = editor.getOutlineEditorTree(false);
            Object focusObject = SwingSurface.getFocusObject();
            // When an outline tree has focus its selection is used instead of the editor's.
            if (focusObject != null && (focusObject.equals(treeBook) || focusObject.equals(treeSG))) {
                selection = gatherTreeSelection(user, (JTree) focusObject);
            } else {
                selection = gatherEditorSelection(user);
            }
        }
        return selection;
    }

    /**
     * Gathers selection from editor.
     * Items that are restricted to the current user are filtered out, and
     * grouped items have their top grouped thingies added instead
     * @param user    the active user to filter up Thingies
     * @return        gathered items
     */
    protected List<PageItem> gatherEditorSelection(SelnovikUser user) {
        List<PageItem> selection;
        selection = this.editor.getSelectionModel().getSelections();
        //this check prevents constant assignments of addGroupedThingies with no sense and might cancel
        //it if some enclosed thingies are restricted for editing
        boolean gropedInSelection = false;
        PageItem pageItem;
        Object pic;


        // the iterator allows removing restricted Thingies from the selection while iterating
        Iterator<PageItem> iterator = selection.iterator();
        //eliminates restricted for user thingies from selection and determines if is grouped Thingies in selection
        while (iterator.hasNext()) {
            pageItem = iterator.next();
            if (pageItem instanceof Thingy) {
                Thingy thingy = ((Thingy) pageItem);
                if (thingy.isRestricted(user)) {
                    // Removal through the iterator avoids a ConcurrentModificationException while
                    // filtering restricted thingies.
                    iterator.remove();
                } else {
                    if (thingy.getGroupThingy() !=null){
                        pic = this.editor.getSurfaceManager().getRenderedComponent(pageItem);
                        // Only the last grouped thingy met sets the flag; grouped items with
                        // selected text do not count as grouped.
                        gropedInSelection = !CutCopyUtils.isTextSelected(this.editor, pic);
                    }
                }
            }
        }
        //it might finish with unfiltered object, just a preventing prophylaxis
        if (gropedInSelection){
           selection = CutCopyUtils.handleGroupedThingies(selection);
        }
        return selection;
    }

    /**
     * Scans the selection on trees handling methods are in action.
     * Grouped items are handled here, and top grouped thingies are added
     * instead of grouped ones
     *
     * @param user   active to check for restricted thingies
     * @param tree   the focused tree whose selection is used
     * @return gathered items
     */
     protected static List<PageItem> gatherTreeSelection(SelnovikUser user, JTree tree) {
        List<PageItem> selection = new LinkedList<>();
        TreePath[] tp = (tree).getSelectionPaths();
        if (tp != null) {//filter out idea and PageItems
            Object userObject;
            for (TreePath path : tp) {
                userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                if (userObject instanceof PageItem) {
                    // Ideas are added as they are; only thingies are filtered and replaced by
                    // their top group thingy.
                    if (!(userObject instanceof Idea)) {
                        //do not add Thingy to selection if it is restricted for editing by the current user
                        if (userObject instanceof Thingy) {
                            Thingy thingy = (Thingy) userObject;
                            if (thingy.isRestricted(user)) {
                                continue;
                            } else {
                                //groups are not allowed to be modified individually
                                //and the top grouped thingy selected instead
                                if (thingy.getGroupThingy() != null) {
                                    // A grouped thingy is replaced by its top group thingy; a group
                                    // already in the selection is not added again.
                                    userObject = thingy.getTopGroupThingy();

                                }
                            }
                        }
                    }
                    if (!selection.contains(userObject)) {
                        selection.add((PageItem) userObject);
                    }
                }
            }
        }
        return selection;
    }

     /**
     * Processes one item for cut operation.
     * @param index      index of the processed object in #listToHandle field
      * @return           cut result consists of data what happened with an item
     * @throws InterruptedException if user canceled dialog, to revert the operation
     */
     protected CutResult processCut(int index) throws InterruptedException{
        Selnovik selnovik = this.editor.getActiveBook();
        PageItem object = (PageItem) listToHandle.get(index);
        PageItemComponent sic = this.editor.getSurfaceManager().getRenderedComponent(object);

        //check if its ok to cut
        checkSecurity(selnovik, object);

        CutResult result;
        // No rendered component: a thingy is cut from its data alone; otherwise the item is cast
        // to Idea and removed from its page directly.
        if (sic == null) {
            //thingy never rendered, can be null
            if (object instanceof Thingy) {
                result = cutThingy(null, (Thingy) object);
            } else {
                //case when undo, redo does clear the component and there are no associated components with the idea
                Idea idea = (Idea)object;
                result = new CutResult(false, true, false, null);
                AddDeleteComponentEdit edit = new AddDeleteIdeaEdit(this.editor, idea, 4, true);
                result.setEdit(edit);
                result.setComponent(edit.getInteractiveComponent());
                //clears model
                idea.getPage().removeIdea(idea);
            }
        } else {
            if (CutCopyUtils.isTextSelected(this.editor, object)) {
                Textbox textBox = getTextBox(object);
                if (textBox != null) {
                    result = clearSelectedText(selnovik, textBox);
                }
                else {
                    result = new CutResult(false, false, false, null);
                }
            }
            //ok to cut
            else {
                //remove from active offset map
                this.editor.getPasteHandler().removeFromOffsetMaps(object.getPage());
                this.editor.getSelectionModel().deselect(sic.getPageItem());
                result = clearComponent(sic);
            }
        }
        return result;
    }

    /**
     * Clears the Thingy's data from Component and data sources.
     * In case the object wasn't rendered uses data from the Thingy object.
     * Also handles the case of re-linking the text-box chain
     * @param sic       a faked or active component
     * @param thingy    the thingy object to cut
     */
    protected CutResult cutThingy(PageItemComponent sic, Thingy thingy) {
        boolean removeComponent = true;
        boolean repeaterBook = false;
        boolean refreshTextItems = false;
        AddDeleteComponentEdit edit = new AddDeleteComponentEdit(this.editor, thingy, 4, sic==null);
        CompoundEdit unlinkEdit = null;
        //check again if not restricted
        if(thingy.isRestricted(UserManager.getActiveUser()))
        {
         // A restricted thingy is copied but stays in the model; the result records that it was
         // not removed.
         removeComponent = false; // don't clear it but continue copy
        }
        else {//clear data from model
            if (thingy instanceof TextThingy) {
                unlinkEdit = Chain.unlinkTextbox(this.editor, (TextThingy) thingy);
            }
            repeaterBook = thingy.isRepeating();
            // A repeating thingy is removed through its book's repeat pattern, which is kept on
            // the edit for undo; other thingies are removed from their page.
            if (thingy.isRepeating()) {
                ThingyRepeatPattern repeatPattern = thingy.getThingyRepeatPattern();
                repeatPattern.getBook().removeThingyRepeatPattern(repeatPattern);
                edit.setRepeatPattern(repeatPattern);
            } else {
                thingy.getPage().removeThingy(thingy);
            }
            refreshTextItems = edit.isRefreshTextItems();
        }
        //create transferable
        PageItemComponent component;
        if (sic == null) {
            component = edit.getInteractiveComponent();
        } else {
            edit.setInteractiveComponent(sic);
            component = sic;
        }

        //store information what was done
        CutResult result = new CutResult(refreshTextItems, removeComponent, repeaterBook, component);

        if (thingy.getBook() != null) {
            if (unlinkEdit == null) {
                //set the edit to result for undo manager
                result.setEdit(edit);
            } else {
                // When text links were broken, the removal is added to the unlink edit and closed,
                // so undo restores both together.
                unlinkEdit.addEdit(edit);
                unlinkEdit.end();
                result.setEdit(unlinkEdit);
            }
        }

        // If cutting a Thingy that is temporarily placed on the surface, remove its tool.
        if (Textbox.getTemptextbox() != null &&
            Textbox.getTemptextbox().getThingy().equals(thingy)) {
            this.editor.setActiveTool(null);
        }

        // Reset the thingy's data source
        thingy.getThingyData().reset();

        return result;
    }

    /**
     * Cut the selected text in the textbox.
     * @param      selnovik
     * @param textBox component from which to cut
     */
    protected CutResult clearSelectedText(Selnovik selnovik,Textbox textBox)
    {
        boolean refreshTextItems = CutCopyUtils.hasTextItemInSelection(selnovik, textBox);

        int selStart = textBox.getSelectionStart();

        // A textbox that is not active yet is made active, and the context refreshed by hand, so
        // the text edits manager tracks the removal.
        if(this.editor.getActiveTextbox() == null || !this.editor.getActiveTextbox().equals(textBox))
        {
            //copy case, no surface may be assigned to textbox
            this.editor.setActiveTextbox(textBox);

            // setActiveTextbox does not update the context!
            this.editor.getTextEditsManager().updateContext(true);
        }

        String selText = textBox.getSelectedText();
        // Replacing the selection with an empty string removes it through the document, which
        // makes it undoable.
        textBox.replaceSelection(""); //undoable text edit action

        this.editor.getTextEditsManager().acceptChanges();

        if( textBox.getSelectedText( ) == null ||
            ((selText != null) && !selText.equals(textBox.getSelectedText())))
            //text changed place
        {
            // If the selection moved or vanished, the caret goes back to the old start, limited to
            // the new document length.
            textBox.setCaretPosition(Math.min(selStart,textBox.getDocument().getLength()));
        }

        // The edited text is written back to the thingy so model and textbox match after the cut.
        textBox.saveTextToThingy(); //don't use getEditedText will prevent the action as well

        // Update textbox chain if necessary.
        if (textBox.getChain() != null) textBox.getChain().updateChain();
        return new CutResult(refreshTextItems, false, textBox.isRepeating(), textBox);
    }

    /**
     * Gets the textbox for PageItem in question
     * @param pageItem   the PageItem to be cut
     * @return    the textbox of the item, or null if there is none
     */
    protected Textbox getTextBox(PageItem pageItem) {
        Textbox textBox;
        Object pic;
        //gather text
        if (((Thingy) pageItem).isRepeating()) {
            pic = CutCopyUtils.getRepeatingComponent(this.editor, pageItem);
        } else {
            pic = this.editor.getSurfaceManager().getRenderedComponent(pageItem);
        }
        if (pic instanceof Textbox) {
            textBox = (Textbox) pic;
        } else if (pic instanceof GroupBox) {
            textBox = ((GroupBox) pic).getActiveTextbox();
        } else { //can be restricted text box means here
            // Any other component, such as a restricted one, gives null, and callers skip the text
            // step.
            textBox = null;
        }
        return textBox;
    }

    /**
     * Checks if the cut operation restricted by checking DRM settings,
     * restrictions for PageItem extending Thingy
     * throws IllegalStateException in case it is forbidden to cut it.
     * @param thingySelnovik   the Selnovik to which this pageItem belongs
     * @param object    the item to check
     */
    protected void checkSecurity(Selnovik thingySelnovik, Object object) {
        if (object instanceof Thingy) {
            PageItem thingy = (PageItem) object;
            // Only thingies placed in a booklet are checked; others pass without any check.
            if (thingy.getBooklet() != null) {
                if (!DrmManager.isEditable(thingySelnovik)) {
                    throw new IllegalStateException("Cut in restricted book " + thingySelnovik.getBookMetadata().getTitle());
                }
                //check again if not restricted
                if (thingy.isRestricted(UserManager.getActiveUser())) {
                    String message = LocaleBundle.getText("lbl.AlteringMustUseObjectsAboutDialog.Message");
                    EducatingDialog.showMessage(this.editor, "lbl.AlteringMustUseObjectsAboutDialog.Title", message, "Restrictions.htm", SelnovikUser.Education.MUST_USE_OBJECT_UPDATING);
                    throw new IllegalStateException("Cut of restricted thingy");
                } //no need to check clipboard here, so just continue
            }
        } else if (!DrmManager.isEditable(thingySelnovik)) {
            throw new IllegalStateException("Cut in restricted book " + thingySelnovik.getBookMetadata().getTitle());
        }
    }

    /**
     * Clears the component from its data and fetches the contents of the editor
     * needing it.
     * @param sic the component to cut
     */
    protected CutResult clearComponent(PageItemComponent sic) throws InterruptedException {
        CutResult result;
        if (sic.getPageItem() instanceof Idea) {
            IdeasHandler handler = this.editor.getIdeasHandler();
            handler.setIdea((Idea) sic.getPageItem());
            handler.setOperation(0);
            handler.remove();
            boolean refreshTextItems = handler.isUpdateTextItems();
            // An operation result of -1 from the ideas handler means the idea was not removed.
            boolean removeComponent = (handler.getOperationResult() != -1);
            result = new CutResult(refreshTextItems, removeComponent, false, sic);
            //set the edit to result for undo manager
            result.setEdit(handler.getDeleteEdit());
        } else {
            result = cutThingy(sic, (Thingy)sic.getPageItem());
        }

        return result;
    }

    /**
     * Copies suitable objects to clipboard.
     * Also sets the offset code map for PoP paste per page task.
     */
    protected void processCopy() {
        PageItem copy = null;
        //collecting data to copy
        List<PageItem> copiedItems = new ArrayList<>(0);
        for (PageItem pageItem : listToHandle) {
            copy = null;
            if(CutCopyUtils.isTextSelected(editor, pageItem))
            {
                Textbox textBox = getTextBox(pageItem);
                if(textBox != null) {
                    Action copyAction = textBox.getTextPane().getActionMap().get("copy-to-clipboard");
                    copyAction.actionPerformed(new ActionEvent(textBox.getTextPane(), 0, ""));
                    // Ownership is given up because the text went to the clipboard through the
                    // text pane's action, not through SBClipboard.
                    SBClipboard.getInstance().setOwner(false);
                }
            }
            else {//PageItemTranferable
                copy = copyComponent(pageItem);
                // Offset maps get the item's page so paste can place items relative to their
                // source page.
                Page page = this.editor.getPagesHandler().getPageFor(pageItem);
                this.editor.getPasteHandler().addToOffsetMaps(page);
            }
            // copy is reset for each item, so an item that yields no copy adds nothing.
            if (copy != null) {  //may be null for text thingy and idea
                copiedItems.add(copy);
            }
        }
        if (copiedItems.size() > 0) {
            Transferable t;
            if (copiedItems.size() == 1) {
                //transferable may contain image which will be needed in paste
                Object component = this.editor.getSurfaceManager().getRenderedComponent(listToHandle.get(0));
                t = MultiTransferable.getTransferableForPageItem(this.editor.getActiveBook(), copiedItems.get(0), component);
            } else {
                //more items to copy
                t = new MultiTransferable(this.editor.getActiveBook(), copiedItems, this.editor.getSurfaceManager());
            }
            SBClipboard.getInstance().setContents(t);
        }
    }

    /**
     * Copies the source component to the object preparing it for adding to clipboard
     * @param pageItem the source component
     * @return PageItem preparing it to work with SBClipboard
     */
    protected PageItem copyComponent(PageItem pageItem) {
        PageItem copy = null;
        if (pageItem instanceof Thingy) {
            Thingy origThingy = (Thingy) pageItem;
            //in case of text thingy - text is saved to data source before the copy is made
            if (origThingy instanceof TextThingy){
                //check if this component is active one - there may be uncommitted changes
                Textbox box = (Textbox) this.editor.getSurfaceManager().getRenderedComponent(origThingy);
                if (box != null){
                    box.saveTextToThingy();
                }
                Thingy newCopy = origThingy.getClone();
                //here copy/cut of linked child item is overridden and includes no text
                if (((TextThingy)origThingy).isLinked() && ((TextThingy)origThingy).getLinkParent() != null){
                    ((TextThingy)newCopy).setData("");
                }
                if (box != null){//non-active links were set in component while its construction
                    box.clearLinksInfo();
                }
                copy = newCopy;
            } else {
                copy = origThingy.getClone();
            }
            //create code which is unique on the book
            if (pageItem.getBook() == null) {
                copy.setPrimePageItemCode(copy.getPageItemCode());
            } else {
                if (pageItem.getBook().findPrimeCode(copy)) {
                    copy.setPrimePageItemCode(copy.getPageItemCode());
                }
            }
        } else if (pageItem instanceof Idea) {
            copy = ((Idea) pageItem).getClone();
        }
        //set this code after the cloning to eliminate conflict with codes
        if (cut && copy != null) {
            copy.setStudyLink(pageItem.getStudyLink());
        }
        return copy;
    }

    /**
     * Checks if the selection is a single item with selected text.
     * We have to check it on copying and saving the textbox data
     * @return  true if such occurs
     */
    protected boolean isTextSelected() {
        // True only when exactly one item is selected with text in it; multiple items always count
        // as a component cut or copy.
        return listToHandle.size() == 1 && CutCopyUtils.isTextSelected(this.editor, listToHandle.get(0));
    }

    /**
     * Checks if the selected component(s) inlcude image/animation or sound
     * to determine what to do in the paste
     * @return true if so
     */
    protected boolean isMediaSelected() {
        PageItem item;
        boolean imageInSelection = false;
        Iterator iterator = listToHandle.iterator();
        while (iterator.hasNext()) {
            item = (PageItem) iterator.next();
            if (item instanceof ImageThingy || item instanceof MediaThingy)  {
                imageInSelection = true;
                break;
            }
        }
        return imageInSelection;
    }


    public void clear(){
       listToHandle.clear();
       // After clear the list is null, so a later run or doJob call needs gatherSelection first or
       // it throws NullPointerException.
       listToHandle = null;
    }

    public static boolean isInProgress() {
        return inProgress;
    }
}

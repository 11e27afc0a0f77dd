/*
 * Builds the editor's right-click menus from one shared JPopupMenu and a fixed set of menu items.
 * The constructor creates the popup and its items once, from ActionsManager actions. Each
 * get*Popup call then empties that popup and points the properties, layout and fill actions at the
 * clicked item through setPageItem. It refreshes enabled and visible states through
 * processMenuEnabled and the editor's selection processor, and adds back only the items that fit
 * the item's kind and the current Permissions. getPopup picks a builder from the item's runtime
 * type. Every builder returns the same popup instance, so a later call rebuilds a menu an earlier
 * caller may still hold.
 */
package sb.ui.editor;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import sb.Selnovik;
import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.SecurityProperties;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.action.FillAudioAction;
import sb.ui.action.ObjectPropertiesAction;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class PopupManager {
    /**
     * Supplies the selection model, whose size decides whether copy/paste properties is enabled,
     * and the selection processor, which configures the grouping, ordering, security and image
     * editor actions.
     */
    private final Editor editor;
    private final ActionsManager actionManager;
    /**
     * Reused by every builder; reset() empties it before each rebuild, so no menu produced by this
     * class survives the next builder call.
     */
    private JPopupMenu popup;
    private JMenuItem mitCut;
    private JMenuItem mitCopy;
    private JMenuItem mitPaste;
    private JMenuItem mitDelete;
    private JMenuItem mitProperties;
    private JMenuItem mitLayout;
    private JMenuItem mitCopyProperties;
    private JMenuItem mitPasteProperties;
    private JMenuItem mitFont;
    private JMenuItem mitLink;
    private JMenuItem mitUnlink;
    private JMenuItem mitAutoFillChain;
    private JMenuItem mitParagraph;
    private JMenuItem mitInsertKeyword;
    private JMenuItem mitInsertWebLink;
    private JMenuItem mitDeleteKeyword;
    private JMenuItem mitDeleteWebLink;
    private JMenuItem mitDeleteAllKeywords;
    private JMenuItem mitIdea;
    private JMenuItem mitStudyLink;
    private JMenuItem mitDeleteStudyLink;
    private JMenuItem mitTextBox;
    private JMenuItem mitPictureBox;
    private JMenuItem mitAudioClip;
    private JMenuItem mitVideoClip;
    private JMenuItem mitBookProps;
    private JMenu mnuGroup;
    private JMenu mnuOrder;
    private JMenu mnuSecurity;
    private JMenuItem mitLeftIndent;
    private JMenuItem mitRightIndent;
    private JMenuItem mitImageEditor;
    /**
     * setPageItem and setPropertiesEditable change this shared action, so the properties item
     * opens for whichever item the latest builder was given.
     */
    protected final ObjectPropertiesAction objectPropertiesAction;
    private JMenuItem mitPageNumberProperties;
    private JMenuItem mitCreateContentKey;

    public PopupManager(Editor editor, ActionsManager actionManager) {
        this.editor = editor;
        this.actionManager = actionManager;
        // Cached for setPageItem and setPropertiesEditable; processMenuEnabled reads the enabled
        // state back through actionManager.getObjectPropertiesAction().
        objectPropertiesAction = actionManager.getObjectPropertiesAction();

        popup = new JPopupMenu();

        this.mitCut = WidgetManager.getTextMenuItem(actionManager.getCut());
        this.mitCopy = WidgetManager.getTextMenuItem(actionManager.getCopy());
        this.mitPaste = WidgetManager.getTextMenuItem(actionManager.getPaste());
        this.mitDelete = WidgetManager.getTextMenuItem(actionManager.getDeleteSelected());
        JMenuItem mitGroup = WidgetManager.getTextMenuItem(actionManager.getGroup());
        JMenuItem mitUngroup = WidgetManager.getTextMenuItem(actionManager.getUngroup());
        // When linked textboxes are off, mitLink and mitUnlink stay null; each later use sits
        // behind the same Selnovik.useLinkedTextboxes() check.
        if (Selnovik.useLinkedTextboxes()) {
            this.mitLink = WidgetManager.getTextMenuItem(actionManager.getLinkTextbox());
            this.mitUnlink = WidgetManager.getTextMenuItem(actionManager.getUnlinkTextbox());
        }

        // Group and ungroup are reachable only through this submenu, so their items are kept as
        // locals.
        mnuGroup = WidgetManager.getMenu("mit.Editor.Format.Grouping");
        mnuGroup.add(mitGroup);
        mnuGroup.add(mitUngroup);

        mnuSecurity = WidgetManager.getMenu("mit.Editor.Format.Security");
        JMenuItem mitCannotUse = WidgetManager.getTextMenuItem(actionManager.getSecurityCannotUse());
        JMenuItem mitMustUse = WidgetManager.getTextMenuItem(actionManager.getSecurityMustUse());
        JMenuItem mitPublic = WidgetManager.getTextMenuItem(actionManager.getSecurityPublic());
        // Security submenu order is public, cannot use, must use, which differs from the order the
        // items were created.
        mnuSecurity.add(mitPublic);
        mnuSecurity.add(mitCannotUse);
        mnuSecurity.add(mitMustUse);

        JMenuItem mitBringToFront = WidgetManager.getTextMenuItem(actionManager.getFrontAction());
        // Ordering items show right-click-menu labels in place of the text they took from their
        // actions.
        mitBringToFront.setText(LocaleBundle.getText("mit.RightClickMenu.OrderingBTF"));
        JMenuItem mitSendToBack = WidgetManager.getTextMenuItem(actionManager.getBackAction());
        mitSendToBack.setText(LocaleBundle.getText("mit.RightClickMenu.OrderingSTB"));
        JMenuItem mitBringForward = WidgetManager.getTextMenuItem(actionManager.getForwardAction());
        mitBringForward.setText(LocaleBundle.getText("mit.RightClickMenu.OrderingBF"));
        JMenuItem mitSendBackward = WidgetManager.getTextMenuItem(actionManager.getBackwardAction());
        mitSendBackward.setText(LocaleBundle.getText("mit.RightClickMenu.OrderingSB"));

        this.mnuOrder = WidgetManager.getMenu("mit.Editor.Format.Ordering");
        // Submenu order runs front, forward, backward, back, so the two single-step moves sit
        // between the two extremes.
        mnuOrder.add(mitBringToFront);
        mnuOrder.add(mitBringForward);
        mnuOrder.add(mitSendBackward);
        mnuOrder.add(mitSendToBack);

        this.mitProperties = WidgetManager.getTextMenuItem(objectPropertiesAction);
        this.mitLayout = WidgetManager.getTextMenuItem(actionManager.getThingyLayoutAction());
        this.mitCopyProperties = WidgetManager.getTextMenuItem(actionManager.getCopyProperties());
        this.mitPasteProperties = WidgetManager.getTextMenuItem(actionManager.getPasteProperties());

        this.mitAutoFillChain = WidgetManager.getTextMenuItem(actionManager.getAutofillChainAction());
        this.mitLeftIndent = WidgetManager.getTextMenuItem(actionManager.getLeftIndent());
        this.mitRightIndent = WidgetManager.getTextMenuItem(actionManager.getRightIndent());
        this.mitFont = WidgetManager.getTextMenuItem(actionManager.getOpenFontDialogAction());
        this.mitParagraph = WidgetManager.getTextMenuItem(actionManager.getOpenParagraphDialogAction());
        this.mitInsertKeyword = WidgetManager.getTextMenuItem(actionManager.getOpenKeywordDialog());
        this.mitInsertWebLink= WidgetManager.getTextMenuItem(actionManager.getOpenWeblinkDialog());
        this.mitDeleteKeyword = WidgetManager.getTextMenuItem(actionManager.getDeleteSelectedKeyword());
        this.mitDeleteAllKeywords = WidgetManager.getTextMenuItem(actionManager.getDeleteKeyword());
        this.mitDeleteWebLink = WidgetManager.getTextMenuItem(actionManager.getDeleteSelectedWeblink());
        this.mitPageNumberProperties = WidgetManager.getTextMenuItem(actionManager.getOpenPNPropertiesDialog());
        this.mitIdea = WidgetManager.getTextMenuItem(actionManager.getInsertIdea());
        this.mitStudyLink = WidgetManager.getTextMenuItem(actionManager.getStudyLink());
        this.mitDeleteStudyLink = WidgetManager.getTextMenuItem(actionManager.getDeleteStudyLink());
        this.mitTextBox = WidgetManager.getTextMenuItem(actionManager.getInsertTextBox());
        this.mitPictureBox = WidgetManager.getTextMenuItem(actionManager.getInsertImage());
        this.mitAudioClip = WidgetManager.getTextMenuItem(actionManager.getInsertAudio());
        this.mitVideoClip = WidgetManager.getTextMenuItem(actionManager.getInsertVideo());
        this.mitBookProps = WidgetManager.getTextMenuItem(actionManager.getOpenMetadataDialog());

        this.mitImageEditor = WidgetManager.getTextMenuItem(actionManager.getOpenImageEditor());

        this.mitCreateContentKey = WidgetManager.getTextMenuItem(actionManager.getCreateContentkey());
        // Visibility is fixed here from the DRM management permission and is not recomputed when
        // the item is later added to popups.
        mitCreateContentKey.setVisible(Permissions.isBookDrmManagementAllowed());
    }

    /**
     * Returns null when book editing is not allowed. Otherwise it resets the menu, binds the
     * actions to textThingy, then refreshes states before adding items, because the submenu
     * helpers read the action states that processMenuEnabled configures.
     */
    public JPopupMenu getTextPopup(TextThingy textThingy, boolean editable, boolean tree) {
        if (!Permissions.isBookEditingAllowed())
            return null;
        reset();

        setPageItem(textThingy);
        processMenuEnabled();

        popup.add(mitCut);
        popup.add(mitCopy);
        // Paste is left out for the tree view and when object creation is not permitted.
        if (!tree && Permissions.isObjectCreationAllowed())
            popup.add(mitPaste);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();
        addGroupingMenu();
        addOrderingMenu();
        popup.addSeparator();
        addSecurityMenu();
        if (Selnovik.useLinkedTextboxes()) {
            popup.add(mitLink);
            popup.add(mitUnlink);
        }
        // Only one study-link item is shown: add when the thingy has no study link, delete when it
        // has one.
        if (textThingy.getStudyLink() == null)
            popup.add(mitStudyLink);
        else
            popup.add(mitDeleteStudyLink);
        popup.addSeparator();
        addCopyPropertiesItem();
        addPastePropertiesItem();
        handleCopyPropertiesEnabledState(textThingy);
        checkCopyPasteContent(textThingy);
        popup.add(mitLayout);
        popup.add(mitProperties);
        popup.add(mitCreateContentKey);

        // The properties dialog opens read-only unless the caller passes editable.
        setPropertiesEditable(editable);

        // Auto-fill chain needs all of these: no linked child, a page that belongs to a book, a
        // content-type page, no enclosing group, DRM edit rights on the thingy, and
        // object-creation permission. The null checks come first so later calls never dereference
        // a missing page or book.
        if (textThingy.getLinkChild() == null
                && textThingy.getPage() != null
                && textThingy.getPage().getBook() != null
                && textThingy.getPage().getPageType().isContentTypePage()
                && textThingy.getGroupThingy() == null
                && DrmManager.isEditable(textThingy)
                && Permissions.isObjectCreationAllowed())
            popup.add(mitAutoFillChain);

        return popup;
    }

    private void addCopyPropertiesItem() {
        popup.add(mitCopyProperties);
        mitCopyProperties.setEnabled(Permissions.isBookCopyrightEditAllowed());      
    }

    /**
     * Hides a menu still on screen and detaches every child, since the same item instances are
     * added again by the next builder.
     */
    private void reset() {
        if (popup.isVisible()) {
            popup.setVisible(false);
        }
        popup.removeAll();
    }
    
    /**
     * Offers only the properties item. It is editable only when DRM allows editing the book, the
     * book is unpublished and the caller passed edit. The book is dereferenced without a null
     * check, so pageItem must belong to a book. No permission check or processMenuEnabled runs
     * here.
     */
    public JPopupMenu getPVPopup(PageItem pageItem, boolean edit)
    {
  
        reset();
        setPageItem(pageItem);
    sb.model.Selnovik b = pageItem.getBook();
    boolean drmAllowsEdit = DrmManager.isEditable(b);
    boolean isPublished = b.isPublished();
    boolean editable = drmAllowsEdit && !isPublished && edit;
    popup.add(mitProperties);
    setPropertiesEditable(editable);
    return popup;
    }

    /**
     * Has no book-editing check of its own; getPopup performs it before dispatching here.
     */
    public JPopupMenu getAudioPopup(MediaThingy audioThingy, boolean editable, boolean tree) {
        reset();
        setPageItem(audioThingy);

        processMenuEnabled();

        popup.add(mitCut);
        popup.add(mitCopy);
        if (!tree && Permissions.isObjectCreationAllowed())
            popup.add(mitPaste);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();
        // The fill/replace item is offered only for thingies outside a group.
        if (audioThingy.getGroupThingy() == null) {
            FillAudioAction action = actionManager.getFillAudioAction();
            addFillAction(audioThingy, action, action.getReplaceKey());
        }
        ShowMediaPlayerAction playerAction = actionManager.getShowMediaPlayerAction();
        // The clip comes from the fill audio action, which setPageItem has just bound to this
        // thingy. Play is enabled only when the clip has content.
        playerAction.setClip(actionManager.getFillAudioAction().getMediaThingy());
        playerAction.setEnabled(!audioThingy.isEmpty());
        // A new play item is built on every call, unlike the shared items created in the
        // constructor.
        JMenuItem mitAudioPlay = WidgetManager.getTextMenuItem(playerAction);
        popup.add(mitAudioPlay);
        popup.addSeparator();
        addGroupingMenu();
        addOrderingMenu();
        popup.addSeparator();
        addSecurityMenu();
        if (audioThingy.getStudyLink() == null)
            popup.add(mitStudyLink);
        else
            popup.add(mitDeleteStudyLink);
        popup.addSeparator();
        addCopyPropertiesItem();
        addPastePropertiesItem();
        handleCopyPropertiesEnabledState(audioThingy);
        checkCopyPasteContent(audioThingy);
        popup.add(mitLayout);
        popup.add(mitProperties);
        setPropertiesEditable(editable);

        return popup;
    }

    private void handleCopyPropertiesEnabledState(PageItem pageItem) {
        if (pageItem instanceof Thingy)
            if (!DrmManager.hasOwnership(pageItem))
                mitPasteProperties.setEnabled(false);

        if (!Permissions.isBookCopyrightEditAllowed()) {
            mitPasteProperties.setEnabled(false);
        }
        
        boolean enablePaste = true;
        final sb.model.Selnovik original = pageItem.getBook();
        if (original != null && original.isPublished()) {
            enablePaste = false;
            mitPasteProperties.setEnabled(enablePaste); 
        }
        if (!Permissions.isBookCopyrightEditAllowed()) {
            mitPasteProperties.setEnabled(false);
        }
        
        boolean enableProps = editor.getSelectionModel().size()==1 && Permissions.isBookCopyrightEditAllowed();
        mitCopyProperties.setEnabled(enableProps);
    }

    private void setPropertiesEditable(boolean editable) {
        // Read-only versus editable is stored on the shared action, so every builder sets it again
        // so no earlier value carries over.
        this.objectPropertiesAction.setEditable(editable);
    }

    /**
     *
     * @param mediaThingy video clip we show menu for
     * @param editable whether the properties can be edited
     * @return Popup to show for the video clip
     */
    public JPopupMenu getVideoBoxPopup(MediaThingy mediaThingy, boolean editable, boolean tree) {
        reset();
        setPageItem(mediaThingy);

        processMenuEnabled();

        // Unlike the audio and text menus, cut appears only with object-creation permission.
        if (Permissions.isObjectCreationAllowed())
            popup.add(mitCut);
        popup.add(mitCopy);
        if (!tree && Permissions.isObjectCreationAllowed())
            popup.add(mitPaste);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();
        if (mediaThingy.getGroupThingy() == null) {
            // Reuses addFillAction with the video fill action and its own replace-label key; the
            // play item below then takes its clip from the same action.
            addFillAction(mediaThingy, actionManager.getFillVideoAction(), actionManager.getFillVideoAction().getReplaceKey());
        }
        ShowMediaPlayerAction playerAction = actionManager.getShowMediaPlayerAction();
        playerAction.setClip(actionManager.getFillVideoAction().getMediaThingy());
        playerAction.setEnabled(!mediaThingy.isEmpty());
        popup.add(WidgetManager.getTextMenuItem(playerAction));
        popup.addSeparator();
        addGroupingMenu();
        addOrderingMenu();
        popup.addSeparator();
        addSecurityMenu();
        if (mediaThingy.getStudyLink() == null)
            popup.add(mitStudyLink);
        else
            popup.add(mitDeleteStudyLink);
        popup.addSeparator();
        addCopyPropertiesItem();
        addPastePropertiesItem();
        handleCopyPropertiesEnabledState(mediaThingy);
        checkCopyPasteContent(mediaThingy);
        popup.add(mitLayout);
        popup.add(mitProperties);
        setPropertiesEditable(editable);

        return popup;
    }

    private void checkCopyPasteContent(Thingy thingy) {
        // Paste properties is turned off for thingies that are not content, after every other rule
        // has run.
        if (!thingy.isContent())
            mitPasteProperties.setEnabled(false);
    }

    /**
     *
     * @param imageThingy image we show menu for
     * @param editable whether the image can be replaced and its properties edited
     * @return Popup to show for the image
     */
    public JPopupMenu getImagePopup(ImageThingy imageThingy, boolean editable, boolean tree) {
        reset();
        setPageItem(imageThingy);
      
        processMenuEnabled();

        // Cut is offered only with object-creation permission, as in the video menu.
        if (Permissions.isObjectCreationAllowed())
            popup.add(mitCut);
        popup.add(mitCopy);
        if (!tree && Permissions.isObjectCreationAllowed())
            popup.add(mitPaste);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();
        // Inside this branch the separator is added only for ungrouped images, so grouped images
        // get no extra divider.
        if (imageThingy.getGroupThingy() == null) {
            addFillAction(imageThingy, actionManager.getFillImageAction(), "mit.RightClickMenu.ReplacePicture");
            // addFillAction has already computed the action's enabled state; here it is also ANDed
            // with editable. Example: a DRM-editable ungrouped image opened with editable false
            // ends up with replace disabled.
            boolean enablePictureReplace = actionManager.getFillImageAction().isEnabled();
            enablePictureReplace = enablePictureReplace && editable;
            actionManager.getFillImageAction().setEnabled(enablePictureReplace);
            popup.addSeparator();
        }
        addGroupingMenu();
        addOrderingMenu();
        popup.addSeparator();
        addSecurityMenu();
        if (imageThingy.getStudyLink() == null)
            popup.add(mitStudyLink);
        else
            popup.add(mitDeleteStudyLink);
        popup.addSeparator();
        popup.add(mitImageEditor);
        // Runs after the item is added so the image editor action reflects the current selection
        // when the menu appears.
        editor.getSelectionProcessor().configureImageEditor();
        popup.addSeparator();
        addCopyPropertiesItem();
        addPastePropertiesItem();
        handleCopyPropertiesEnabledState(imageThingy);
        checkCopyPasteContent(imageThingy);
        popup.add(mitLayout);
        popup.add(mitProperties);
        setPropertiesEditable(editable);
   
        return popup;
    }

    private void addPastePropertiesItem() {
        popup.add(mitPasteProperties);
        boolean enabled = (SecurityProperties.getInstance().getCopyrightHolderName() != null);
        this.mitPasteProperties.setEnabled(enabled);
    }

    /**
     * Builds a new item from the given action. A non-empty thingy gets the replace label named by
     * replaceId. Because the item follows its action, setting the action's enabled state here also
     * enables or disables the item.
     */
    private void addFillAction(Thingy thingy, Action action, String replaceId) {
        JMenuItem mitFill = WidgetManager.getTextMenuItem(action);
        if (!thingy.isEmpty())
            mitFill.setText(LocaleBundle.getText(replaceId));
        // Requires DRM edit rights, a usage permission other than cannot-omit, and no enclosing
        // group.
        action.setEnabled(DrmManager.isEditable(thingy)
                && !thingy.getUsagePermission().isCannotOmit()
                && thingy.getGroupThingy() == null);
        popup.add(mitFill);
    }

    /**
     * For several selected items, binds actions only from the first item in the collection, and
     * only if that item is a Thingy. Otherwise the actions keep whatever item the previous builder
     * bound. There is no paste, study-link or properties item, only layout and the content key.
     * With an empty collection the copy/paste states stay as the add helpers left them.
     */
    public JPopupMenu getMultipleSelectionsPopup(Collection<? extends PageItem> pageItems) {
        if (!Permissions.isBookEditingAllowed())
            return null;
        reset();
        processMenuEnabled();
  
      if (Permissions.isObjectCreationAllowed())
          popup.add(mitCut);
        popup.add(mitCopy);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();
        addGroupingMenu();
        addOrderingMenu();
        popup.addSeparator();
        addSecurityMenu();
        addCopyPropertiesItem();
        addPastePropertiesItem();
        if (pageItems.size() > 0) {
            PageItem pageItem = pageItems.iterator().next();
            if (pageItem instanceof Thingy) {
                setPageItem(pageItem);
            }
            handleCopyPropertiesEnabledState(pageItem);
        }
        popup.add(mitLayout);

        // Multiselect properties are always editable
        setPropertiesEditable(true);
        popup.add(mitCreateContentKey);
        return popup;
    }

    /**
     * Used by getPopup for graphics and group thingies. It matches the image menu without the
     * fill, image editor and content checks.
     */
    public JPopupMenu getGenericPopup(Thingy thingy, boolean editable, boolean tree) {
    reset();
    setPageItem(thingy);
    processMenuEnabled();

        if (Permissions.isObjectCreationAllowed())
            popup.add(mitCut);
        popup.add(mitCopy);
        if (!tree && Permissions.isObjectCreationAllowed())
            popup.add(mitPaste);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();
        addGroupingMenu();
        addOrderingMenu();
        popup.addSeparator();
        addSecurityMenu();
        if (thingy.getStudyLink() == null)
            popup.add(mitStudyLink);
        else
            popup.add(mitDeleteStudyLink);
        popup.addSeparator();
        addCopyPropertiesItem();
        addPastePropertiesItem();
        handleCopyPropertiesEnabledState(thingy);
        popup.add(mitLayout);
        popup.add(mitProperties);
        setPropertiesEditable(editable);
        return popup;
    }

    /**
     * Returns null when book editing is not allowed or when nothing was added. For example, with
     * object creation forbidden and a null book, the menu stays empty and the method returns null.
     * A null book also drops the book properties item.
     */
    public JPopupMenu getPagePopup(sb.model.Selnovik b) {
        if (!Permissions.isBookEditingAllowed())
            return null;
        reset();
        processMenuEnabled();

        if (Permissions.isObjectCreationAllowed()) {
            if (Permissions.isBookEditingAllowed()) {
                // Paste is made visible again before it is added.
                mitPaste.setVisible(true);
                popup.add(mitPaste);
                popup.addSeparator();
            }
            // The insert-idea item needs its own idea-creation permission on top of object
            // creation.
            if (Permissions.isIdeaCreationAllowed())
                popup.add(mitIdea);
            if (Permissions.isBookEditingAllowed()) {
                popup.add(mitTextBox);
                popup.add(mitPictureBox);
                // Audio and video insert items appear only when media is enabled.
                if (Selnovik.enableMedia()) {
                    popup.add(mitAudioClip);
                    popup.add(mitVideoClip);
                }
            }
        }

        if (b != null) {
            popup.addSeparator();
            popup.add(mitBookProps);
        }

        this.mitBookProps.setEnabled(Permissions.isBookEditingAllowed());
        if (b != null && b.isPublished()) {
            // The idea item is disabled for a published book. Otherwise it follows its action.
            mitIdea.setEnabled(false);
        } else {
            // For an unpublished or absent book, the idea item follows its action's enabled state.
            mitIdea.setEnabled(actionManager.getInsertIdea().isEnabled());
        }

        // Runs a second time after the items are placed, so the final states come from the current
        // selection.
        processMenuEnabled();

        return popup.getComponentCount() > 0 ? popup : null;
    }

    /**
     * Builds the menu for a highlighted text range. Without fullEdit it offers only copy, layout
     * for ungrouped text and a read-only properties item. With fullEdit, weblink is checked first,
     * then keyword, then pagenumber, and the first true flag chooses the link-specific items.
     */
    public JPopupMenu getHilightedTextPopup(
            TextThingy textThingy,
            boolean weblink,
            boolean keyword,
            boolean pagenumber,
            boolean fullEdit,
            boolean patternView) {
        if (!Permissions.isBookEditingAllowed())
            return null;

        reset();
        setPageItem(textThingy);
        processMenuEnabled();

        if (fullEdit) {
            popup.add(mitCut);
        }
        popup.add(mitCopy);
        if (fullEdit) {
            popup.add(mitPaste);
        }
        // Font and paragraph follow fullEdit even when they are not added to the menu.
        mitFont.setEnabled(fullEdit);
        mitParagraph.setEnabled(fullEdit);

        popup.addSeparator();

        if (fullEdit) {
            popup.add(mitDelete);
            popup.addSeparator();
            popup.add(mitLeftIndent);
            popup.add(mitRightIndent);
            popup.add(mitFont);
            popup.add(mitParagraph);
            popup.addSeparator();
            sb.model.Selnovik b = textThingy.getBook();
            // DRM edit rights on the book enable the weblink, keyword and page-number dialog
            // actions below.
            boolean editEnabled = DrmManager.isEditable(b);
            if (weblink) {
                actionManager.getDeleteSelectedWeblink().setEnabled(editEnabled);
                actionManager.getOpenWeblinkDialog().setEnabled(editEnabled);
                // The shared insert item is relabelled as a change action here. The plain branch
                // below puts back the action's own name, so the label set by one call does not
                // carry into the next.
                mitInsertWebLink.setText(LocaleBundle.loadText("action.OpenWeblinkDialogAction.Change"));
                popup.add(mitInsertWebLink);
                popup.add(mitDeleteWebLink);
            } else if (keyword) {
                actionManager.getOpenKeywordDialog().setEnabled(editEnabled);
                actionManager.getDeleteSelectedKeyword().setEnabled(editEnabled);
                actionManager.getDeleteKeyword().setEnabled(editEnabled);
                mitInsertKeyword.setText(LocaleBundle.loadText("action.OpenKeywordDialogAction.Change"));
                // Keyword items are added only with text-item creation permission, though their
                // actions were enabled above.
                if (Permissions.isTextItemCreationAllowed()) {
                    popup.add(mitInsertKeyword);
                    popup.add(mitDeleteKeyword);
                    popup.add(mitDeleteAllKeywords);
                }
            } else if (pagenumber) {
                popup.add(mitPageNumberProperties);
                actionManager.getOpenPNPropertiesDialog().setEnabled(editEnabled);
            } else {
                // Puts back the default insert labels that an earlier weblink or keyword call may
                // have replaced.
                mitInsertKeyword.setText((String) actionManager.getOpenKeywordDialog().getValue(Action.NAME));
                mitInsertWebLink.setText((String) actionManager.getOpenWeblinkDialog().getValue(Action.NAME));
                if (Permissions.isTextItemCreationAllowed()) {
                    popup.add(mitInsertKeyword);
                    popup.add(mitInsertWebLink);
                }
                popup.add(mitPageNumberProperties);
                // With no page number under the cursor, the page-number item is shown but
                // disabled.
                actionManager.getOpenPNPropertiesDialog().setEnabled(false);
            }

            popup.addSeparator();
            // Pattern view omits grouping, ordering, security and auto-fill.
            if (!patternView) {
                addGroupingMenu();
                addOrderingMenu();
                addSecurityMenu();
                Page p = textThingy.getPage();
                // These conditions differ from getTextPopup: the page is tested with isContent()
                // instead of isContentTypePage(), and object-creation permission is not checked.
                if (textThingy.getLinkChild() == null && p != null
                        && textThingy.getGroupThingy() == null
                        && p.getPageType().isContent()
                        && b != null
                        && DrmManager.isEditable(textThingy)) {
                    popup.add(mitAutoFillChain);
                }
            }
        }

        if (textThingy.getGroupThingy() == null)
            popup.add(mitLayout);
        popup.add(mitProperties);

        // The properties dialog is editable only in full-edit mode.
        setPropertiesEditable(fullEdit);

        return popup;
    }

    /**
     * Builds an idea menu with no grouping, ordering, security, layout or copy-properties items,
     * and without calling processMenuEnabled. setPageItem runs after the items are added, which is
     * safe because none of these items reads the bound item while the menu is built.
     */
    public JPopupMenu getIdeaPopup(Idea idea, boolean editable, boolean tree) {
        reset();

        if (Permissions.isObjectCreationAllowed())
            popup.add(mitCut);
        popup.add(mitCopy);
        if (!tree && Permissions.isObjectCreationAllowed())
            popup.add(mitPaste);
        popup.addSeparator();
        popup.add(mitDelete);
        popup.addSeparator();

        if (idea.getStudyLink() == null)
            popup.add(mitStudyLink);
        else
            popup.add(mitDeleteStudyLink);
        
        popup.addSeparator();
        popup.add(mitProperties);
        this.setPropertiesEditable(editable);

        setPageItem(idea);

        return popup;
    }

    private void processMenuEnabled() {
        mnuGroup.setVisible(true);
        editor.getSelectionProcessor().configureGrouping();
        editor.getSelectionProcessor().configureOrdering();
        mnuOrder.setVisible(true);
        editor.getSelectionProcessor().configureSecurity();
        mnuSecurity.setVisible(true);
        if (Selnovik.useLinkedTextboxes()) {
            mitLink.setVisible(true);
            mitUnlink.setVisible(true);
        }
        boolean enableProps = actionManager.getObjectPropertiesAction().isEnabled() && Permissions.isBookCopyrightEditAllowed();
        enableProps = enableProps && editor.getSelectionModel().size()==1;
        mitCopyProperties.setEnabled(enableProps);
        mitPasteProperties.setEnabled(enableProps);
    }
    
    /**
     * Returns null when book editing is not allowed or when pi matches none of the listed types. A
     * media thingy whose media type is not 2 gets the audio menu.
     */
    public JPopupMenu getPopup(PageItem pi, boolean editable, boolean tree) {
        if (!Permissions.isBookEditingAllowed())
            return null;

        JPopupMenu result = null;
        if (pi instanceof MediaThingy) {
            MediaThingy mt = (MediaThingy) pi;
            // media type 2 is video
            if (mt.getMediaType() == 2)
                result = getVideoBoxPopup((MediaThingy) pi, editable, tree);
            else
                result = getAudioPopup((MediaThingy) pi, editable, tree);
        } else if (pi instanceof GraphicsThingy || pi instanceof GroupThingy) {
            result = getGenericPopup((Thingy) pi, editable, tree);
        } else if (pi instanceof ImageThingy) {
            result = getImagePopup((ImageThingy) pi, editable, tree);
        } else if (pi instanceof Idea) {
            result = getIdeaPopup((Idea) pi, editable, tree);
        } else if (pi instanceof TextThingy) {
            result = getTextPopup((TextThingy) pi, editable, tree);
        }

        // Appends the content-key item to the end of any built menu. For text menus, which already
        // contain it, this moves it to the end instead of adding it twice.
        if (result != null) {
            result.add(mitCreateContentKey);
        }

        return result;
    }


    /**
     * Adds nothing without book-editing permission. The submenu is enabled when any of the four
     * ordering actions is enabled, which relies on configureOrdering having run in
     * processMenuEnabled.
     */
    private void addOrderingMenu()
    {
        if (!Permissions.isBookEditingAllowed())
            return;

        popup.add(mnuOrder);
        mnuOrder.setEnabled( 
                actionManager.getFrontAction().isEnabled()
                || actionManager.getForwardAction().isEnabled()
                || actionManager.getBackwardAction().isEnabled()
                || actionManager.getBackAction().isEnabled());
    }

    private void addGroupingMenu()
    {
        if (!Permissions.isBookEditingAllowed())
            return;
     
        popup.add(mnuGroup);
        // Enabled when either group or ungroup applies to the current selection.
        mnuGroup.setEnabled(actionManager.getGroup().isEnabled() || actionManager.getUngroup().isEnabled());
    }

    /**
     * Adds the submenu followed by its own separator. It is disabled as soon as any selected item
     * is a GroupThingy, and stays enabled when nothing is selected.
     */
    private void addSecurityMenu()
    {
        if (!Permissions.isBookEditingAllowed())
            return;

        popup.add(mnuSecurity);
       popup.addSeparator();
        mnuSecurity.setEnabled(true);
       // Security can't be set while a group is selected
        for (PageItem pi : editor.getSelectionModel().getSelections()) {
            if (pi instanceof GroupThingy) {
                mnuSecurity.setEnabled(false);
                break;
            }
        }
    }

    private void setPageItem(PageItem pi) {
      // The properties action is bound for every item. The layout and the three fill actions are
      // bound only for a Thingy, so for other items they keep the previously bound thingy.
      objectPropertiesAction.setPageItem(pi);

        if (pi instanceof Thingy) {
            Thingy t = (Thingy) pi;
            actionManager.getThingyLayoutAction().setThingy(t);
            actionManager.getFillAudioAction().setThingy(t);
            actionManager.getFillVideoAction().setThingy(t);
            actionManager.getFillImageAction().setThingy(t);
        }
    }

    /**
     * Returns the shared delete item, the same instance that every menu built here uses.
     */
    public JMenuItem getMitDelete()
    {
        return mitDelete;
    }
    
}

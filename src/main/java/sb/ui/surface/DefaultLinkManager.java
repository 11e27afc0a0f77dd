/*
 * Manages chains of linked text boxes on one surface. Each box in a chain points to its neighbours
 * through link parent and link child references. Unlinking first looks for a rendered Textbox on
 * this surface and then on the opposite page of the spread; only if neither is found does it fall
 * back to Chain.unlinkThingy, whose edits go to the active undo manager. After boxes are deleted,
 * restoreLinksAfterDeleting splices them out of their chains, and refreshTextboxes drops the stale
 * Chain views. establishTextboxLinks then rebuilds one Chain, with one shared ChainEditorPane, for
 * each linked group. The static methods change only the model and return what they touched,
 * leaving view and undo handling to the caller.
 */
package sb.ui.surface;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.UndoableEdit;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.editor.comp.ChainEditorPane;
import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ThingyComponent;
import sb.kit.XMLStyledDocument;
import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.print.PrintableTextbox;
import sb.ui.text.view.Chain;
import sb.ui.text.view.PrintableChain;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.link.LinkUnlinkTextboxEdit;
import sb.util.SBEditorKit;

public class DefaultLinkManager {

    /**
     * Holds no state, so one instance is shared by every manager; unlink uses it to order edits
     * before they reach the undo manager.
     */
    protected static final UnlinkEditsSorter unlinkEditsSorter = new UnlinkEditsSorter();
    
    /*
     * Parent components
     */
    protected Surface surface;
    /**
     * Can be null: buildChain then makes the shared chain pane read-only and leaves the document's
     * enabled state unchanged.
     */
    protected Editor editor;
    
    /*
     * Constructor
     */
    public DefaultLinkManager(Surface surface, Editor editor) {
        this.surface = surface;
        this.editor = editor;
    }
    
    /* ## Linking */
    protected void unlink(TextThingy thingy) {
        unlink(thingy, true);
    }
    
    /**
     * Tries the surface's own Textbox first, then the opposite page, but only when this surface is
     * the east or west book page. Only when no rendered Textbox matches do the edits come from
     * Chain.unlinkThingy, and in that path the undoable flag is not consulted.
     */
    protected void unlink(TextThingy thingy, boolean undoable) {
    	if (unlinkSurfaceTextbox(surface, thingy, undoable)) return;
    	Surface oppositeSurface = null;
    	// Surfaces are compared by identity, so only the exact east or west instances held by the
    	// surface manager have an opposite.
    	if (surface == editor.getSurfaceManager().getEastBookPageSurface())
    		oppositeSurface = editor.getSurfaceManager().getWestBookPageSurface();
    	else if (surface == editor.getSurfaceManager().getWestBookPageSurface())
    		oppositeSurface = editor.getSurfaceManager().getEastBookPageSurface();
    	if (oppositeSurface != null)
    		if (unlinkSurfaceTextbox(oppositeSurface, thingy, undoable))
    			return;
        // A null result records nothing; otherwise every returned edit is added with addCached
        // after sorting.
        List<UndoableEdit> deeds = Chain.unlinkThingy(editor, thingy);
        if (deeds != null) {
            // The comparator places edits that are not LinkUnlinkTextboxEdit before the unlink
            // edits and orders the unlink edits among themselves by chain position.
            Collections.sort(deeds, unlinkEditsSorter);
            BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
            for (UndoableEdit deed : deeds)
                undoManager.addCached(deed);
        }
    }
    
    /**
     * Only direct Textbox components are searched, so a box inside a GroupBox is not found here.
     * Matching uses equals on the page item, and the search stops at the first match after
     * delegating to Textbox.unlink.
     */
    private static boolean unlinkSurfaceTextbox(Surface surface, TextThingy thingy, boolean undoable) {
    	Textbox tb;
        for (PageItemComponent pageItemComponent : surface.getPageItemComponents()) {
        		if (pageItemComponent instanceof Textbox) {
        			tb = (Textbox) pageItemComponent;
        			if (tb.getPageItem().equals(thingy)) {
        				tb.unlink(undoable);
        				return true;
        			}
        		}
            }
    	return false;
    }
    
    /* ## Idea links breakage */

    /**
     * Check links on breaking with parent and child components.
     *
     * @param editor Editor.
     * @param idea Idea.
     * @return List of link break edits.
     */
    public static List<UndoableEdit> checkLinksBreakage(Editor editor, Idea idea) {
        // Each edit is built with the flag false and returned, not registered. Because unlinkChain
        // clears links as it goes, later iterations see the updated model. For A->B->C with only B
        // under the idea, the parent check cuts from A and yields [A,B,C]; B's child is then
        // already null, so no second edit is made.
        List<UndoableEdit> unlinkedEdits = new ArrayList<>();
        List<TextThingy> textThingies = idea.getTextboxesUnderIdea();
        int size = textThingies.size();
        for (int i = 0; i < size; i++) {
            TextThingy textThingy = textThingies.get(i);
            if (textThingy.getLinkParent() != null) {
                TextThingy parentTextThingy = textThingy.getLinkParent();
                if (!textThingies.contains(parentTextThingy)) {
                    List<TextThingy> chain = unlinkChain(editor, parentTextThingy);
                    TextThingy[] arr = chain.toArray(new TextThingy[chain.size()]);
                    LinkUnlinkTextboxEdit edit = new LinkUnlinkTextboxEdit(editor, arr, false);
                    unlinkedEdits.add(edit);
                }
            }
            if (textThingy.getLinkChild() != null) {
                TextThingy childTextThingy = textThingy.getLinkChild();
                if (!textThingies.contains(childTextThingy)) {
                    List<TextThingy> chain = unlinkChain(editor, textThingy);
                    TextThingy[] arr = chain.toArray(new TextThingy[chain.size()]);
                    LinkUnlinkTextboxEdit edit = new LinkUnlinkTextboxEdit(editor, arr, false);
                    unlinkedEdits.add(edit);
                }
            }
        }
        return unlinkedEdits;
    }

    /**
     * Walks down from thingy and cuts every link below it, so the result is the head followed by
     * all former descendants. Each descendant's data is cleared while the head keeps its own. Any
     * rendered descendant that was showing a Chain gets its own text pane back in its viewport.
     */
    public static List<TextThingy> unlinkChain(Editor editor, TextThingy thingy) {
        List<TextThingy> result = new ArrayList<>();
        result.add(thingy);
        TextThingy child = thingy.getLinkChild();
        while (child != null) {
            result.add(child);
            // The previous node's child link and this node's parent link are both cleared so
            // neither side points to the other.
            child.getLinkParent().setLinkChild(null);
            child.setLinkParent(null);
            child.setData((String) null);
            Textbox tb = (Textbox) editor.getSurfaceManager().getRenderedComponent(child);
            if (tb != null && tb.getChain() != null) {
                tb.setChain(null);
                tb.getScroll().getViewport().add(tb.getTextPane());
                tb.getScroll().getViewport().revalidate();
                tb.refreshText();
            }
            // Only the parent link of child was cleared, so its child link still leads to the next
            // box and the walk goes on.
            child = child.getLinkChild();
        }
        return result;
    }

    /**
     * Check links on breaking with parent and child components.
     *
     */
    public List<TextThingy> checkLinksBreakage(TextThingy thingy, boolean undoable) {
        // Parent ideas are compared by identity. The affected boxes are gathered before unlink
        // runs, because walking the chain afterwards would no longer reach the boxes below the
        // cut. When the parent is in another idea, the list holds the parent and everything after
        // it; when the child is in another idea, it holds thingy and everything after it.
        List<TextThingy> unlinked = new ArrayList<TextThingy>();
        Idea idea = thingy.getParentIdea();
        if (thingy.getLinkParent() != null) {
            TextThingy parentTextThingy = thingy.getLinkParent();
            if (parentTextThingy.getParentIdea() != idea) {
                for (TextThingy th = parentTextThingy; th != null; th = th.getLinkChild()) {
                    unlinked.add(th);
                }
                unlink(parentTextThingy, undoable);
            }
        }
        if (thingy.getLinkChild() != null) {
            TextThingy childTextThingy = thingy.getLinkChild();
            if (childTextThingy.getParentIdea() != idea) {
                for (TextThingy th = thingy; th != null; th = th.getLinkChild()) {
                    unlinked.add(th);
                }
                unlink(thingy, undoable);
            }
        }
        return unlinked;
    }

    /**
     * This version goes through unlink, so undo recording follows the undoable flag. It returns
     * only the box at which each cut was made, not the whole chain.
     */
    public List<TextThingy> checkLinksBreakage(Idea idea, boolean undoable) {
        List<TextThingy> unlinked = new ArrayList<TextThingy>();
        List<TextThingy> textThingies = idea.getTextboxesUnderIdea();
        int size = textThingies.size();
        for (int i = 0; i < size; i++) {
            TextThingy textThingy = textThingies.get(i);
            if (textThingy.getLinkParent() != null) {
                TextThingy parentTextThingy = textThingy.getLinkParent();
                if (!textThingies.contains(parentTextThingy)) {
                    unlink(parentTextThingy, undoable);
                    unlinked.add(parentTextThingy);
                }
            }
            if (textThingy.getLinkChild() != null) {
                TextThingy childTextThingy = textThingy.getLinkChild();
                if (!textThingies.contains(childTextThingy)) {
                    unlink(textThingy, undoable);
                    unlinked.add(textThingy);
                }
            }
        }
        return unlinked;
    }


    /**
     * Does nothing here; being protected, a subclass can supply the behaviour.
     */
    protected void handleLinking(ThingyComponent ic, Point p) {
    }

    /**
     * Links must be spliced before the views are refreshed, since refreshing follows the new child
     * links from each returned chain head.
     */
    public void restoreLinks(Iterable<TextThingy> deletedComponents) {
        this.refreshTextboxes(restoreLinksAfterDeleting(deletedComponents));
    }

    /**
     * For each box of each chain that is on this surface, any existing Chain view is discarded and
     * the box's own text pane is restored. This must happen first, because establishTextboxLinks
     * skips Textboxes that already have a chain.
     */
    public void refreshTextboxes(Iterable<TextThingy> chains) {
        for (TextThingy chain : chains) {
            TextThingy thingy = chain;
            while (thingy != null) {
                Textbox tb = (Textbox) surface.getPageItemComponent(thingy);
                if (tb != null && tb.getChain() != null) {
                    tb.setChain(null);
                    tb.getScroll().getViewport().add(tb.getTextPane());
                    tb.getScroll().getViewport().revalidate();
                    tb.getScroll().getViewport().repaint();
                }
                thingy = thingy.getLinkChild();
            }
        }
        this.establishTextboxLinks();
    }

    /**
     * Plain and printable boxes are rebuilt only when they lack a chain. Linked members of a
     * GroupBox are rebuilt without that check.
     */
    public void establishTextboxLinks() {
        for (PageItemComponent pageItemComponent : surface.getPageItemComponents()) {
            if (pageItemComponent instanceof Textbox) {
                Textbox tb = (Textbox) pageItemComponent;
                if (tb.getChain() == null)
                    buildChain(tb);
            } else if (pageItemComponent instanceof GroupBox) {
                // A LinkedHashSet keeps the gathering order and drops duplicates.
                Set<TextThingy> textThingies = new LinkedHashSet<TextThingy>();
                GroupBox groupBox = (GroupBox) pageItemComponent;
                groupBox.getGroupThingy().gatherTextThingies(textThingies);
                for (TextThingy textThingy : textThingies) {
                    if (textThingy.isLinked()) {
                        Textbox textBox = (Textbox) groupBox.getComponentByMember(textThingy);
                        buildChain(textBox);
                    }
                }
            } else if (pageItemComponent instanceof PrintableTextbox) {
                PrintableTextbox tb = (PrintableTextbox) pageItemComponent;
                if (tb.getChain() == null)
                    buildPrintableChain(tb);
            }
        }
    }

    /**
     * Collects a Textbox for every box from the chain top down, via getTextboxForThingy, so a box
     * rendered on neither page adds a null entry. All of them share one ChainEditorPane.
     * ignoreTextEdits is set so that loading text during the build is not recorded as edits, and
     * it is cleared at the end.
     */
    public void buildChain(Textbox tb) {
        Textbox textbox = tb;
        TextThingy thingy = textbox.getTextThingy();
        if (!thingy.isLinked())
            return;
        TextEditsManager.ignoreTextEdits = true;
        TextThingy topThingy = thingy.getChainTop();
        TextThingy nextThingy = topThingy.getLinkChild();
        Textbox currentTb = getTextboxForThingy(topThingy);
        List<Textbox> tbs = new ArrayList<Textbox>();
        tbs.add(currentTb);
        while (nextThingy != null) {
            Textbox nextTb = getTextboxForThingy(nextThingy);
            tbs.add(nextTb);
            thingy = nextThingy;
            nextThingy = thingy.getLinkChild();
        }
        // The loop leaves thingy on the last box of the chain, so the DRM editability and markup
        // checks use that box.
        ChainEditorPane edit = new ChainEditorPane(editor);
        if (editor == null)
            edit.setEditable(false);
        else if (!DrmManager.isEditable(thingy)) {
            edit.setEditable(false);
            edit.setEnabled(DrmManager.isTextboxMarkupAllowed(thingy));
        }
        edit.setEditorKit(new SBEditorKit(true));
        edit.setZoom(textbox.getZoomFactor());
        Textbox[] arr = tbs.toArray(new Textbox[tbs.size()]);
        Chain chain = new Chain(arr, edit, topThingy);
        // The first non-null box in chain order is the one whose text is refreshed and whose
        // editability sets the document's enabled state.
        textbox = null;
        for (Textbox anArr : arr) {
            if (anArr != null) {
                textbox = (Textbox) anArr;
                break;
            }
        }
        if (textbox != null) {
            textbox.refreshText();
        }
        // Default font attributes are applied to the box passed in, and only when the shared
        // document is empty.
        if (tb.getTextPane().getDocument().getLength() == 0)
            tb.specifyDefaultFontAtributes();
        tb.processPageNumber();
        chain.deactivateAll();
        // The document stays enabled when either the surface allows editing this box or DRM allows
        // markup on it.
        if (textbox != null && editor != null)
            ((XMLStyledDocument) edit.getDocument()).setEnabled(surface.isEditable(textbox) ||
                    DrmManager.isTextboxMarkupAllowed(textbox.getThingy()));
        TextEditsManager.ignoreTextEdits = false;
    }

    /**
     * The printable counterpart of buildChain: the same top-down collection and shared pane, but
     * with the pane created in its printable mode. The PrintableChain is created and not kept
     * here.
     */
    public void buildPrintableChain(PrintableTextbox tb) {
        TextThingy thingy = (TextThingy) tb.getThingy();
        if (!thingy.isLinked())
            return;
        TextEditsManager.ignoreTextEdits = true;
        TextThingy topThingy = thingy.getChainTop();
        TextThingy nextThingy = topThingy.getLinkChild();
        PrintableTextbox currentTb = getPrintableTextboxForThingy(topThingy);
        List<PrintableTextbox> tbs = new ArrayList<PrintableTextbox>();
        tbs.add(currentTb);
        while (nextThingy != null) {
            PrintableTextbox nextTb = getPrintableTextboxForThingy(nextThingy);
            tbs.add(nextTb);
            thingy = nextThingy;
            nextThingy = thingy.getLinkChild();
        }
        ChainEditorPane edit = new ChainEditorPane(editor, true);
        edit.setEditorKit(new SBEditorKit(true));
        edit.setZoom(tb.getZoomFactor());
        PrintableTextbox[] arr = tbs.toArray(new PrintableTextbox[tbs.size()]);
        new PrintableChain(arr, edit, topThingy);
        tb = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                tb = (PrintableTextbox) arr[i];
                break;
            }
        }
        // The text is taken from the chain top; the unlinking and restore code keep a chain's
        // content on its head and clear it on the other boxes.
        edit.setText(topThingy.getDataAsString());
        // The document is disabled whenever book editing is not allowed, regardless of the box.
        if (!Permissions.isBookEditingAllowed())
            ((XMLStyledDocument) edit.getDocument()).setEnabled(false);
        TextEditsManager.ignoreTextEdits = false;
    }

    /**
     * Looks on this surface first, then on the opposing page of a booklet spread through the table
     * top; returns null when neither has a component for thingy.
     */
    public Textbox getTextboxForThingy(TextThingy thingy) {
        // Get current page text box.
        Textbox tb = (Textbox) surface.getPageItemComponent(thingy);
        if (tb == null && surface instanceof BookletPageSurface) {
            BookletPageSurface pageSurface = (BookletPageSurface) surface;
            TableTopSurface tableTop = pageSurface.getTableTopSurface();
            Surface opposition = tableTop.getOpposingSurface(pageSurface);
            if (opposition != null)
                tb = (Textbox) opposition.getPageItemComponent(thingy);
        }
        return tb;
    }

    /**
     * The same two-step lookup as getTextboxForThingy, cast to PrintableTextbox.
     */
    public PrintableTextbox getPrintableTextboxForThingy(TextThingy thingy) {
        // Get current page text box.
        PrintableTextbox tb = (PrintableTextbox) surface.getPageItemComponent(thingy);
        if (tb == null && surface instanceof BookletPageSurface) {
            BookletPageSurface pageSurface = (BookletPageSurface) surface;
            TableTopSurface tableTopSurface = pageSurface.getTableTopSurface();
            Surface opposition = tableTopSurface.getOpposingSurface(pageSurface);
            if (opposition != null)
                tb = (PrintableTextbox) opposition.getPageItemComponent(thingy);
        }
        return tb;
    }

    /**
     * Does nothing here; being protected, a subclass can supply the behaviour.
     */
    protected void refreshChainTopTextboxText(Textbox tb) {
    }

    /* # Static part */
    
    /* ## Check links for resize */

    /**
     * Checks if the given bottom line position of an idea would break any
     * links between text components on the pages.
     * 
     * @param target Target page item.
     * @param position Bottom line position.
     * @return True, if the links would be broken, false otherwise. 
     */
    public static boolean needBreakLinks(PageItem target, float position) {
        // Only ideas can break links. A box breaks a link if it lies below position on the
        // target's page or a later one, and its link parent sits on an earlier page or above
        // position on the same page. With the target on page 2 and position 300, a box at y 350 on
        // page 2 whose parent is on page 1 gives true. If that parent were on page 2 at y 250 it
        // would give true; at y 400 it would give false. A page missing from the list has index
        // -1.
        if (!(target instanceof Idea))
            return false;
        Booklet booklet = target.getBooklet();
        if (booklet != null) {
            List<Page> pages = booklet.getPages();
            int pageIndex = pages.indexOf(target.getPage());
            for (TextThingy thingy : booklet.getTextThingies()) {
                int currPage = pages.indexOf(thingy.getPageSafe());
                if (currPage >= pageIndex && thingy.getY() > position) {
                    if (thingy.getLinkParent() != null) {
                        int parentPageIndex = pages.indexOf(
                            thingy.getLinkParent().getPageSafe());
                        if (parentPageIndex < pageIndex ||
                                (parentPageIndex == pageIndex &&
                                        thingy.getLinkParent().getY() < position)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splices each deleted linked box out of its chain. A box with a parent loses its data, and
     * its parent is linked straight to its child; for A->B->C, deleting B gives A->C and records
     * head A. A box without a parent hands its content to its child, which becomes the new head;
     * this branch relies on a linked box with no parent having a child. Each affected chain head
     * is returned once.
     */
    public static List<TextThingy> restoreLinksAfterDeleting(
            Iterable<TextThingy> deletedThingies) {
        List<TextThingy> chainsToUpdate = new ArrayList<TextThingy>(0);
        for (TextThingy thingy : deletedThingies) {
            if (thingy.isLinked()) {
                TextThingy parentThingy = thingy.getLinkParent();
                TextThingy childThingy = thingy.getLinkChild();
                String content = thingy.getDataAsString();
                thingy.setLinkParent(null);
                thingy.setLinkChild(null);
                if (parentThingy != null) {
                    thingy.setData("");
                    parentThingy.setLinkChild(childThingy);
                    if (childThingy != null) {
                        childThingy.setLinkParent(parentThingy);
                    }
                    TextThingy chainTop = parentThingy.getChainTop();
                    // The contains check keeps one entry per chain when several deleted boxes
                    // belong to the same chain.
                    if (!chainsToUpdate.contains(chainTop)) {
                        chainsToUpdate.add(chainTop);
                    }
                } else {
                    childThingy.setLinkParent(null);
                    childThingy.setData(content);
                    if (!chainsToUpdate.contains(childThingy)) {
                        chainsToUpdate.add(childThingy);
                    }
                }
            }
        }
        return chainsToUpdate;
    }

    public static class UnlinkEditsSorter implements Comparator<UndoableEdit> {
        public int compare(UndoableEdit o1, UndoableEdit o2) {
            int result = 0;
            // When exactly one side is an unlink edit, that side sorts last, so other edits come
            // first. Two edits of other types compare as equal.
            if (o1 instanceof LinkUnlinkTextboxEdit ||
                    o2 instanceof LinkUnlinkTextboxEdit) {
                if (o1 instanceof LinkUnlinkTextboxEdit) {
                    if (o2 instanceof LinkUnlinkTextboxEdit) {
                        TextThingy[] chain1 = ((LinkUnlinkTextboxEdit) o1).getChain();
                        TextThingy[] chain2 = ((LinkUnlinkTextboxEdit) o2).getChain();
                        // Two unlink edits are ordered by chain position: if the first element of
                        // o1's chain is the second element of o2's chain, o1 sorts first, so the
                        // edit for the earlier part of a chain comes before the edit that starts
                        // one box further down. The reverse case sorts o1 after o2, and any other
                        // pair of unlink edits compares as equal.
                        if (chain1[0].equals(chain2[1])) {
                            result = -1;
                        } else if (chain1.length > 1 && chain2[0].equals(chain1[1])) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 1;
                    }
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }
}

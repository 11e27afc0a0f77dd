package sb.ui.text.view;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.ChainEditorPane;
import sb.editor.comp.PageItemComponent;
import sb.kit.XMLStyledDocument;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.link.LinkUnlinkTextboxEdit;
import sb.ui.undo.edits.link.UnlinkByDelete;
import sb.util.SBDocument;

/**
 * The <code>Chain</code> object represents linked text boxes and the
 * editor pane shared by that chain. It listens to the pane's caret and keeps
 * the textbox holding the caret active.
 */
public class Chain implements CaretListener {
    
    /** Linked textboxes list. */
    protected Textbox[] list;
    
    /** Chain's editor pane. */
    protected ChainEditorPane editorPane;
    
    /** First text thingy of the chain. */
    protected TextThingy chainTop;
    
    /** Caret position seen by the last update. */
    protected int lastCaretPos;
    
    /** When set, caret updates are ignored. */
    protected boolean ignoreCaretUpdate;
    
    /** A flag for page flipping. */
    protected boolean navigationEnabled = true;


    /**
     * Encapsulates a list of linked textboxes sharing one editor pane.
     *
     * @param list textboxes list
     * @param edit editor pane to be associated with textboxes list
     * @param top first text thingy of the chain
     */
    public Chain(Textbox[] list, ChainEditorPane edit, TextThingy top) {
        // Null slots are kept in the array but skipped here. Every other box gets its array index
        // as its order and this chain as owner.
        this.list = list;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                this.list[i].setOrder(i);
                this.list[i].setChain(this);
            }
        }
        this.editorPane = edit;
        this.editorPane.setOpaque(false);
        this.editorPane.setChain(this);
        this.editorPane.addComponentListener(Textbox.scrollMarksListener);
        chainTop = top;
        editorPane.setSize(1000, 1000);
        editorPane.addCaretListener(this);
        // Section sizes are computed only once the pane is set up and chainTop is assigned.
        init();
    }

    /**
     * Inits the chain sections again.
     */
    public void init() {
        // Without a chain top, no sections are set.
        if (chainTop == null) return;
        float[] widths = new float[list.length];
        float[] heights = new float[list.length];
        TextThingy thingy = chainTop;
        // The thingy links are walked in step with the list. If the links end early, the remaining
        // sections keep width and height 0.
        for (int i = 0; i < list.length; i++) {
            // 6 px are taken off each inner size before it is passed to the view.
            widths[i] = getInnerWidth(thingy) - 6;
            heights[i] = getInnerHeight(thingy) - 6;
            thingy = thingy.getLinkChild();
            if (thingy == null) break;
        }
        // The pane's first root child view must be a LinkedBlockView, or this cast throws.
        LinkedBlockView view = (LinkedBlockView)editorPane.getUI().getRootView(editorPane).getView(0);
        view.initSections(widths, heights);
    }

    /**
     * Returns true when page navigation between textboxes after a caret was changed
     * for a pernament caret change is enabled.
     * @return page navigation status
     */
    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    /**
     * Enables/Disables page navigation between textboxes after a caret was changed
     * for a pernament caret change.
     * @param navigationEnabled if set to true -- page nav is enabled
     */
    public void setNavigationEnabled(boolean navigationEnabled) {
        this.navigationEnabled = navigationEnabled;
    }

    /**
     * Returns the inner width of a thingy in pixels. Takes into account the line border size
     * (if such one exists).
     * @param thingy a text thingy to search the inner width on
     * @return inner width (for inner insets) of the thingy rectangle
     */
    public static int getInnerWidth(Thingy thingy) {
           if (thingy == null) return 0;

           // One extra pixel is added on top of the line border on each side.
           int thickness = Chain.getBorderThickness(thingy) + 1;

           float w = thingy.getWidth();
           // The size is scaled by 72, and a further 3 px are taken from the width only. Example:
           // width 2 with line size 3 gives thickness 3 and 144-3-6=135.
           return Math.round(72 * w) -3 - (2 * thickness);
    }

    /**
     * Returns the inner height of a thingy in pixels. Takes into account the line border size
     * (if such one exists).
     * @param thingy a text thingy to search the inner height on
     * @return inner height (for inner insets) of the thingy rectangle
     */
    public static int getInnerHeight(Thingy thingy) {
           if (thingy == null) return 0;

           int thickness = Chain.getBorderThickness(thingy) + 1;

           float h = thingy.getHeight();
           // Example: height 2 with line size 3 gives 144-6=138.
           return Math.round(72 * h) - (2 * thickness);
    }

    /**
     * Returns the border thickness in pixels for a thingy.
     * @param thingy a thingy to search border size for
     * @return border thickness
     */
    public static int getBorderThickness(Thingy thingy) {
        if(thingy == null || thingy.getLineStyle() == null) return 0;
        // A line size of 1 or less counts as no border. Example: size 2.6 gives round(1.6)=2.
        return Math.round(Math.max(0, thingy.getLineStyle().getSize() - 1));
    }

    /**
     * Deactivates all linked textboxes.
     */
    public void deactivateAll() {
        if(list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if(list[i] != null) {
                    list[i].setActive(false);
                }
            }
            // getNearestVisible(0) falls back to slot 0 when no box has a surface, and that slot
            // may be null.
            Textbox textbox = (Textbox) list[getNearestVisible(0)];
            if(textbox != null && textbox.getEditor() != null) {
                textbox.getEditor().repaint();
            }
        }
    }

    /**
     * Deactivates all linked textboxes except the given one.
     *
     * @param tb textbox not to deactivate
     */
    public void deactivateAllExcluding(Textbox tb) {
        if(list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if(list[i] != null && list[i] != tb) {
                    list[i].setActive(false);
                }
            }
            // Unlike deactivateAll, this does not check for a missing editor before repainting.
            Textbox textbox = (Textbox) list[getNearestVisible(0)];
            if(textbox != null) textbox.getEditor().repaint();
            
        }
    }

    /**
     * Invoked when the caret has changed.
     *
     * @param e CaretEvent object
     */
    public void caretUpdate(CaretEvent e) {
        if (!ignoreCaretUpdate) {
            updateActiveTextbox(e.getDot());
        }
    }

    /**
     * Activates the textbox holding the given caret position, turning to its
     * page when that textbox isn't visible.
     *
     * @param pos new dot position
     */
    public void updateActiveTextbox(int pos) {
        try {
            LinkedBlockView view = (LinkedBlockView) editorPane.getUI().getRootView(editorPane).getView(0);

            Rectangle r;

            Rectangle editorRect = editorPane.getBounds();
            // The pane bounds are moved to the origin so modelToView works in the pane's own
            // coordinates.
            editorRect.x = 0;
            editorRect.y = 0;
            r = view.superModelToView(pos, editorRect).getBounds();

            if (r == null) return;
            
            
            // The bottom row of the caret rectangle decides which section, and so which textbox,
            // holds the caret; a line that ends just where its section ends stays in that section.
            int y = r.y + r.height - 1;

            int order = view.getOrder(y);
            int visibleOrder = getNearestVisible(order);

            // The textbox holding the caret is only activated directly when it is the visible one.
            // Otherwise its page has to be turned first.
            if (order == visibleOrder) {
                list[visibleOrder].setActive(true);
            } else {
                final Editor ed = list[visibleOrder].getEditor();
                final Textbox activeTb = getActiveTextbox();
                
                if(navigationEnabled && ed != null) {
                    final TextThingy targetThingy = getThingyByOrder(order);
                    // Caret events caused by the page turn are suppressed. This method does not
                    // clear the flag again.
                    ignoreCaretUpdate = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            
                            // Text is saved and the caret is read before the turn replaces the
                            // rendered components.
                            int caretPos;
                                if (activeTb != null){
                                    activeTb.saveTextToThingy();
                                    caretPos = activeTb.getCaretPosition();
                                } else {
                                    caretPos = pos;
                                }

                            if (targetThingy != null) {
                                // force turn
                                ed.getPagesHandler().turn(targetThingy);
                            }
                            // This is queued again so it runs after the turn has rendered the
                            // target thingy's textbox.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Textbox tb = (Textbox) ed.getSurfaceManager()
                                        .getRenderedComponent(targetThingy);

                                    if (tb != null && tb.getChain() != null) {
                                        // The caret is clamped to the document length, because the
                                        // saved position may exceed the target pane's text.
                                        tb.getChain().getEditorPane().setCaretPosition(Math.min( caretPos, tb.getChain().getEditorPane().getDocument().getLength()));
                                    }
                                }
                            });
                        }
                    });
                }
            }

            Textbox textbox = (Textbox) list[getNearestVisible(0)];
            if(textbox != null) textbox.getEditor().repaint();

            lastCaretPos = pos;

            // The edits manager accepts changes only after the pending caret and turn work has
            // run.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(editorPane.getTextbox() != null) {
                        editorPane.getTextbox().getEditor().getTextEditsManager().acceptChanges();
                    } else if(textbox != null) {
                        textbox.getEditor().getTextEditsManager().acceptChanges();
                    }
                }
            });
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the text thingy of the chain with the given order number,
     * walking the links from the chain top.
     * @param order order number to be searched for
     * @return chained text thingy with given order number
     */
    public TextThingy getThingyByOrder(int order) {
        // Order 0 yields the chain top. An order past the end of the links yields null.
        TextThingy result = chainTop;
        for (int i = 0; i < order; i++) {
            if (result == null) return null;
            result = result.getLinkChild();
        }
        return result;
        
    }

    /**
     * Retruns a chain editor pane associated with current textboxes chain.
     * @return chain editor pane
     */
    public ChainEditorPane getEditorPane() {
        return editorPane;
    }

    /**
     * Adds a textbox to the existing chain.
     * @param tb textbox to be added
     */
    public void addTextbox(Textbox tb) {
        // The array grows by one slot. tb must not be null, because it is dereferenced here.
        Textbox[] newList = new Textbox[list.length + 1];
        System.arraycopy(list, 0, newList, 0, list.length);
        list = newList;
        list[list.length - 1] = tb;
        list[list.length - 1].setOrder(list.length - 1);
        list[list.length - 1].setChain(this);
        // The sections are recomputed from the links, so the new thingy should already be linked.
        init();
    }

    /**
     * Finds a textbox by its order number.
     * @param index number for which to find a chain text box
     * @return chain text box
     */
    public Textbox getTextbox(int index) {
        return list[index];
    }

    /**
     * Searches and returns number for a member box
     *
     * @param tb a box to be searched throughout the chain
     * @return box order number in the chain
     */
    public int getIndex(Textbox tb) {
        for (int i = 0; i < list.length; i++) {
            if(list[i] == tb) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds index of the nearest chained textbox that has a surface.
     * @param order order number of the source textbox
     * @return order number of the visible linked textbox, or the given order if none is found
     */
    public int getNearestVisible(int order) {
        // The search runs backward from order, inclusive, then forward. order must be a valid
        // index, or the array access throws.
        for (int i = order; i >= 0; i--) {
           if(list[i] != null && list[i].getSurface() != null) {
               return i;
           }
        }
        for (int i = order + 1; i < list.length; i++) {
           if(list[i] != null && list[i].getSurface() != null) {
               return i;
           }
        }
        return order;
    }

    /**
     * Gets chain size.
     * @return chain size
     */
    public int getSize() {
        return list.length;
    }

    /**
     * Finds the first "active" textbox in the chain.
     * @return active chain textbox
     */
    public Textbox getActiveTextbox() {
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].isActive()) return list[i];
            }
        }
        return null;
    }

    /**
     * Detaches the textboxes following the given index.
     * Refreshes the linked view layout.
     * @param index order number of the last box kept in the chain
     */
    public void removeTail(int index) {
        // Text edits are not recorded while boxes are detached and refreshed.
        TextEditsManager.ignoreTextEdits = true;
        if (list != null && list.length > 0) {
            for (int i = index + 1; i < list.length; i++){
                if(list[i] != null) {
                    list[i].setOrder(0);
                    list[i].setChain(null);
                    // Each detached box gets its own text pane back in its viewport and reloads
                    // its text.
                    list[i].getScroll().getViewport().add(list[i].getTextPane());
                    list[i].getScroll().getViewport().revalidate();
                    list[i].refreshText();
                }
            }
            Textbox textbox = (Textbox) list[getNearestVisible(0)];
            if(textbox != null) textbox.getEditor().repaint();
            // Index 0 dissolves the chain: the list and chainTop become null, and later calls that
            // use the list throw.
            if(index == 0) {
                list[0].setOrder(0);
                list[0].setChain(null);
                list[0].getScroll().getViewport().add(list[0].getTextPane());
                list[0].getScroll().getViewport().revalidate();
                list[0].refreshText();
                list = null;
                chainTop = null;
 
            } else {
                // The new length comes from the current links, so those links must already be cut
                // to the kept part. The first entries are copied in order.
                Textbox[] newList = new Textbox[recalculateListLength()];
                System.arraycopy(list, 0, newList, 0, newList.length);
                list = newList;
                init();
                 ((XMLStyledDocument) editorPane.getDocument()).refresh(0, editorPane.getDocument().getLength());
            }
        }
        TextEditsManager.ignoreTextEdits = false;
    }

    /**
     * Detaches a set of textboxes apart beginning with given box as a tail.
     * Refreshes the linked view layout.
     * @param tb start box for detach
     */
    public void removeTail(Textbox tb) {
        int index = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == tb) {
                index = i;
                break;
            }
        }
        // Only a box at index 1 or later truncates the chain. Index 0 and a box not in
        // the chain change nothing.
        if (index > 0) {
            TextEditsManager.ignoreTextEdits = true;
            Textbox[] newList = new Textbox[index];
            System.arraycopy(list, 0, newList, 0, newList.length);
            list = newList;
            init();
            ((XMLStyledDocument) editorPane.getDocument()).refresh(0, editorPane.getDocument().getLength());
            TextEditsManager.ignoreTextEdits = false;
        }
    }


    /**
     * Counts the thingies linked from the chain top.
     * @return chain size
     */
    protected int recalculateListLength() {
        int res = 0;
        TextThingy thingy = chainTop;
        while (thingy != null) {
            res++;
            thingy = thingy.getLinkChild();
        }
        return res;
    }

    /**
     * Selects all text in all chained textboxes.
     */
    public void selectAll() {
        // The flag stops selectAll's caret move from changing the active textbox or turning pages.
        ignoreCaretUpdate = true;
        editorPane.selectAll();

        if(list != null && list.length > 0) {
            Textbox textbox = (Textbox) list[getNearestVisible(0)];
            if(textbox != null) {
                if(textbox.getEditor().isFullScreen()) {
                    textbox.getEditor().getFullScreenWindow().repaint();
                } else {
                    textbox.getEditor().repaint();
                }
            }
        }

        ignoreCaretUpdate = false;
    }

    /**
     * Returns whether caret updates are ignored.
     * @return true if caret updates are ignored
     */
    public boolean isIgnoreCaretUpdate() {
        return ignoreCaretUpdate;
    }

    /**
     * Set/unset the "ignore caret update" flag
     * @param value flag value to set
     */
    public void setIgnoreCaretUpdate(boolean value) {
        ignoreCaretUpdate = value;
    }

    /**
     * Returns real size and position of the textbox.
     *
     * @param index order number of the textbox
     * @return bounds rectangle of the textbox section
     */
    public Rectangle getTextboxBounds(int index) {
        Rectangle result = new Rectangle();
        LinkedBlockView bv = (LinkedBlockView) editorPane.getUI().getRootView(editorPane).getView(0);
        // X stays 0. Width and height stay 0 when the view has no fixed size for that index.
        result.y = (int) bv.getSectionStart(index);
        if (bv.fixedHeights != null && bv.fixedHeights.length > index) {
            result.height = (int) bv.fixedHeights[index];
            result.width = (int) bv.fixedWidths[index];
        }
        return result;
    }

    /**
     * Repaints all textboxes in the chain.
     */
    public void updateChain() {
        int size = getSize();
        for (int i = 0; i < size; i++) {
            Textbox link = getTextbox(i);
            if(link != null) {
                link.repaint();
            }
        }

        if(list != null && list.length > 0) {
            Textbox textbox = (Textbox) list[getNearestVisible(0)];
            if(textbox != null) textbox.getEditor().repaint();
        }
    }
    
    /**
     * Unlinks the chain from the given {@link sb.model.TextThingy} up until the chain
     * terminates, merging the thingy's parent and child when both exist.
     * @param editor the editor owning the chain
     * @param thingy the textbox the approach the chain end by
     * @return the list of undoable edits that were generated by this operation 
     */
    public static List<UndoableEdit> unlinkThingy(Editor editor, TextThingy thingy) {
        return unlinkThingy(editor, thingy, true);
    }
    
    /**
     * Unlinks the chain from the given {@link sb.model.TextThingy} up until the chain
     * terminates.
     *
     * @param editor the editor owning the chain
     * @param thingy the textbox the approach the chain end by
     * @param mergeChain whether to link the thingy's parent and child together when both exist
     * @return the list of undoable edits that were generated by this operation 
     */
    public static List<UndoableEdit> unlinkThingy(Editor editor, TextThingy thingy, boolean mergeChain) {
        List<UndoableEdit> deeds = new ArrayList<UndoableEdit>(0);

        //textbox approaching method
        TextThingy currentThingy = thingy;
        TextThingy child;
        Textbox tb;
        
        // The links are walked from thingy toward the chain end. A thingy without a child yields
        // an empty list, and a null thingy throws.
        while (currentThingy.getLinkChild() != null) {
            // At the first thingy with a rendered textbox, the unlink is left to that textbox. Its
            // cached undo edits are then collected and cleared so they are not recorded twice.
            tb = (Textbox) editor.getSurfaceManager().getRenderedComponent(currentThingy);
            if(tb != null) {
                if(mergeChain && thingy.getLinkParent() != null && thingy.getLinkChild() != null) {
                    deeds.addAll(unlinkWithMerge(editor, thingy));
                } else {
                    // Every thingy after the starting one is detached from its parent and given a
                    // fresh empty document.
                    if(!currentThingy.equals(thingy)) {
                        currentThingy.setLinkParent(null);
                        tb.getTextPane().setDocument(new SBDocument());
                    }
                    tb.unlink(false);
                }
 
                deeds.addAll(editor.getEditorUndoManager().getActiveManager().getCache());
                editor.getEditorUndoManager().getActiveManager().clearCache();
                return deeds;
            }

            // When merging applies, only the thingy itself is taken out, and its parent and child
            // are relinked.
            if(mergeChain && thingy.getLinkParent() != null && thingy.getLinkChild() != null) {
                deeds.addAll(unlinkWithMerge(editor, thingy));
                deeds.addAll(editor.getEditorUndoManager().getActiveManager().getCache());
                editor.getEditorUndoManager().getActiveManager().clearCache();
                return deeds;
            }
 
            child = currentThingy.getLinkChild();
            TextThingy[] links = {currentThingy, child};
 
            // The edit is created before the link is cut, so it captures the pair as it was.
            deeds.add(new LinkUnlinkTextboxEdit(editor, links, false));
            currentThingy.setLinkChild(null);
            child.setLinkParent(null);

            Textbox  tbChild = (Textbox) editor.getSurfaceManager().getRenderedComponent(child);
            // A rendered child gets a fresh empty document once it leaves the chain.
            if(tbChild != null) tbChild.getTextPane().setDocument(new SBDocument());
            currentThingy = child;
        }

        return deeds;
    }


    /**
     * Both parent and child must be non-null. The two edits are recorded before the links change,
     * so they hold the original pairs.
     */
    private static List<UndoableEdit> unlinkWithMerge(Editor editor, TextThingy thingy) {
        List<UndoableEdit> deeds = new ArrayList<UndoableEdit>();
        deeds.add( new LinkUnlinkTextboxEdit(editor, new TextThingy [] {thingy, thingy.getLinkChild()}, false));
        deeds.add( new LinkUnlinkTextboxEdit(editor, new TextThingy [] {thingy.getLinkParent(), thingy}, false));
        thingy.getLinkParent().setLinkChild(thingy.getLinkChild());
        thingy.getLinkChild().setLinkParent(thingy.getLinkParent());
        thingy.setLinkParent(null);
        thingy.setLinkChild(null);
        return deeds;
    }


    /**
     * This method removes a selected textbox from a link chain.
     *
     * @param editor the editor owning the chain
     * @param thingy the selected textbox
     * @return the compound unlink edit, or null if the thingy isn't linked
     */
    public static CompoundEdit unlinkTextbox(Editor editor, TextThingy thingy) {
        CompoundEdit unlinkEdit = null;

        if (thingy.isLinked()) {
            TextThingy child = thingy.getLinkChild();
            TextThingy parent = thingy.getLinkParent();
            List<UndoableEdit> unlinkDeeds;
            
            // A middle thingy is taken out and its neighbours are joined. The parent's textboxes
            // are refreshed so the text reflows.
            if(parent != null && child != null) {
                unlinkDeeds = unlinkWithMerge(editor, thingy);
                PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(parent);
                if(comp != null) {
                    comp.getSurface().getSurfaceLinkManager()
                    .refreshTextboxes(Arrays.asList(new TextThingy[] {parent}));
                }
            } else if (parent == null) {
                // A chain head unlinks from itself to the end, merging nothing.
                unlinkDeeds = unlinkThingy(editor, thingy);
            } else {
                // A chain tail is cut off at its parent without merging.
                unlinkDeeds = unlinkThingy(editor, parent, false);
            }
 
            // All collected edits are wrapped in a single compound edit.
            if(unlinkDeeds != null) {
                unlinkEdit = new UnlinkByDelete();
                for(UndoableEdit unlinkDeed: unlinkDeeds) {
                    unlinkEdit.addEdit(unlinkDeed);
                }
            }
        }


        return unlinkEdit;
    }




}

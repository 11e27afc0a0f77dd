/*
 * Edits the styled text shared by a chain of linked textboxes in one pane, and resolves the box it
 * works on as the chain's active box or else the nearest visible one. It limits scrolling and
 * sizing to that box's section, and paint can clip drawing to one section's band. Focus changes
 * turn the editor's justify, cut, copy and formatting actions on or off, and they update the
 * toolbar's attributes and the text-edit tracking. Mouse motion and drags go to the surface. One
 * static mouse adapter, shared by every pane, sets the chain's ignore-caret-update flag on press
 * and clears it on release.
 */
package sb.editor.comp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import sb.biz.DrmManager;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.ui.cutpaste.CutCopyUtils;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.text.view.Chain;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.textbox.Textbox;

/**
 * Sub-class of BaseTextboxEditorPane that edits the text of a chain of
 * linked textboxes.
 */
public class ChainEditorPane extends BaseTextboxEditorPane implements FocusListener, MouseMotionListener
{

	/**
	 * Only stored and returned here; starts true.
	 */
	protected boolean needControlPoints = true;
    
    /**
     * Null until setChain; focusGained, mouseMoved, updateChain and paint read it without a null
     * check, so it must be set before the pane gets focus, mouse events or painting.
     */
    protected Chain chain;

    /**
     * One instance is registered on every pane; it takes the pane from each event's source, so it
     * keeps no per-pane state.
     */
    static final MouseAdapter ma = new ChainMouseAdapter();
    protected boolean isPrintable;

    /**
     * A value of -1 means paint draws the whole pane; any other index makes paint clip to that
     * section's band, except for the chain's last index.
     */
    private int visibleSection = -1;

    public ChainEditorPane(Editor editor) {
        this(editor, false);
    }

    public ChainEditorPane(Editor editor, boolean printable) {
        super(editor);
        this.isPrintable = printable;
        this.addMouseListener(ma);
        this.addFocusListener(this);

        addMouseMotionListener(this);
    }

    public boolean isPrintable() {
        return isPrintable;
    }

    public boolean isNeedControlPoints() {

        return needControlPoints;
    }

    /**
     * Set to true to have chainpanel paint control pooints
     * 
     * @param val
     */
    public void setNeedControlPoints(boolean val) {
        this.needControlPoints = val;
    }

    public Chain getChain() {
        return chain;
    }

    public void setChain(Chain newChain) {
        chain = newChain;
    }

    /**
     * Prevents JTextPane from scrolling to Textbox when it is deactivated.
     */
    public void scrollRectToVisible(Rectangle aRect) {
        if (chain != null) {
            Textbox active = chain.getActiveTextbox();

            if (active != null) {
                // An active box that the chain can't index ends the request without scrolling at
                // all.
                int ind = chain.getIndex(active);

                if (ind < 0) {
                    return;
                }

                Rectangle bounds = chain.getTextboxBounds(ind);

                // The requested rectangle ends above the box's top, e.g. rect 0..50 against a box
                // starting at y=100, so it is dropped.
                if (bounds.y > aRect.y + aRect.height) {
                    return;
                }

                // The rectangle reaches past the box's bottom, with 3 pixels of slack, while
                // another box follows. For a box at y=100, height 200, a rect from 250 to 350
                // gives 297 < 350 and is dropped; a rect from 150 to 250 falls through and
                // scrolls.
                if (bounds.y + bounds.height - 3 < aRect.y + aRect.height
                        && ind < chain.getSize() - 1) {
                    return;
                }
            }
        }

        super.scrollRectToVisible(aRect);
    }

    /**
     * The active box shows its section by scrolling the pane to it, so the pane keeps its own
     * height rather than the box's.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /** The pane keeps the width of the widest box, not the active box's. */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    /**
     * As wide as the widest box of the chain, so that every box's section is laid out and painted
     * whole; at least as tall as the active box's section offset plus the box's height (and the
     * pixel setSize takes off), so the box's viewport never scrolls the view above that section.
     */
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        Textbox active = chain == null ? null : chain.getActiveTextbox();
        if (active != null && getParent() instanceof JViewport) {
            // Example: a section offset of 400 in a 200-pixel viewport makes the height at least
            // 601.
            size.height = Math.max(size.height, active.getSectionOffset() + getParent().getHeight() + 1);
            // Width restarts at 0 and becomes the widest scroll pane in the chain; null boxes
            // count as 0.
            size.width = 0;
            for (int i = 0; i < chain.getSize(); i++) {
                Textbox box = chain.getTextbox(i);
                size.width = Math.max(size.width, box == null ? 0 : box.getScroll().getWidth());
            }
        }
        return size;
    }

    public void focusGained(final FocusEvent e) {

        // Runs at once; the rest is queued with invokeLater so it runs after the current focus
        // event has been handled.
        editor.setActiveTextbox(getChain().getActiveTextbox());

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

            	final Selnovik selnovik = editor.getActiveBook();
                // With no active book, no action, toolbar or edit-tracking update happens.
                if(selnovik != null) {
	                if (editor.isLayoutView()) {
	                    // In layout view, justify and formatting are enabled only for an
	                    // unpublished book that DrmManager allows to be edited.
	                    if (!selnovik.isPublished() &&
	                        DrmManager.isEditable(selnovik)) {
	                        editor.getActionManager().getJustifyAlign().setEnabled(true);
	
	                        editor.getEditorStateManager().setFormattingEnabled(true);
	                    }
	                }
	                else {
	                    // In other views, the box's own book must be editable and equal to the
	                    // active book before justify, cut and copy are enabled.
	                    final Selnovik parentSelnovik = getTextbox().getTextThingy().getBook();
	                    final boolean editable = !parentSelnovik.isPublished() &&
	                    DrmManager.isEditable(parentSelnovik);
	                    if(editable && selnovik.equals(parentSelnovik)) {
	                		editor.getActionManager().getJustifyAlign().setEnabled(true);
	                        editor.getActionManager().getCut().setEnabled(true);
	                        editor.getActionManager().getCopy().setEnabled(true);
	                    }
	                }

	                editor.getTextEditsManager().updateContext(false);
	                editor.getTextEditsManager().updateOriginalContent();

	                // The cast requires the pane's kit to be a StyledEditorKit; its input
	                // attributes feed both the character and the paragraph settings of the
	                // toolbar.
	                MutableAttributeSet attr =
	                    ((StyledEditorKit)ChainEditorPane.this.getEditorKit()).getInputAttributes();

	                editor.getFormattingToolBar().setCharacterAttributes(attr);
	                editor.getFormattingToolBar().setParagraphAttributes(attr);

	                // The repaint is queued once more, and it targets the surface when there is
	                // one, otherwise this pane.
	                SwingUtilities.invokeLater(new Runnable() {

	                    public void run() {
	                        if (getSurface() != null) {
	                            ((Component)getSurface()).repaint();
	                        }
	                        else {
	                            repaint();
	                        }
	                    }
	                });
                }
            }
        });
        
        
    }

    public void focusLost(FocusEvent e) {

        // Justify is disabled whatever the opposite component, and again at the end of this
        // method.
        editor.getActionManager().getJustifyAlign().setEnabled(false);
        // With no text selected, the character attributes are cleared, and cut and copy are
        // disabled only in pattern view.
        if(!CutCopyUtils.isTextSelected(editor, getTextbox()) )
        {
        	
        	if(editor.isPatternView())
        	{
            	editor.getActionManager().getCut().setEnabled(false);
                editor.getActionManager().getCopy().setEnabled(false);
        	}
            editor.getFormattingToolBar().setCharacterAttributes(null);
        }

        // Temporary focus losses skip the viewport reset, the formatting switch-off and the layout
        // repaint.
        if (!e.isTemporary()) {
            // the box typed in shows its own section again, not the overflow the caret scrolled to
            Textbox active = getChain().getActiveTextbox();
            if (active != null) {
                active.getScroll().getViewport().setViewPosition(new Point(0, active.getSectionOffset()));
            }
            Component opp = e.getOppositeComponent();

            // Formatting stays enabled when focus moves into the editor of the font-size or
            // font-name combo.
            if (opp != editor.getFormattingToolBar().
                getFontSizeCombo().getEditor().getEditorComponent()
                &&
                opp != editor.getFormattingToolBar().
                getFontNameCombo().getEditor().getEditorComponent()) {
                editor.getEditorStateManager().setFormattingEnabled(false);
            }

            if (editor.isLayoutView()) {
                Textbox textbox = getChain().getActiveTextbox();

                if (textbox != null) {
                    textbox.repaint();

                    // A box whose text belongs to no book turns alignment off.
                    if (textbox.getTextThingy().getBook() == null) {
                        editor.getActionManager().setAlign(false);
                    }
                }
            }
        }

        // These steps run on every focus loss, temporary or not.
        editor.getActionManager().getJustifyAlign().setEnabled(false);
        editor.getFormattingToolBar().resetParagraphAttributes();
        editor.getTextEditsManager().acceptChanges();
    }

    public void mouseDragged(MouseEvent e) {
        // Drags are not handled here; they go to the surface.
        PageItemComponentListener.dispatchToSurface(e);      
    }

    public void mouseMoved(MouseEvent e) {
        // Rulers are updated only when the chain has an active box.
        if(getChain().getActiveTextbox() != null) {
        	updateRulers(e, getChain().getActiveTextbox().getSurface());
        }

        handleCursor(e);
        
        PageItemComponentListener.dispatchToSurface(e);
    }

    /**
     * Repaints each non-null box of the chain; the chain must be set.
     */
    public void updateChain() {
        int size = chain.getSize();

        for (int i = 0; i < size; i++) {
            Textbox link = chain.getTextbox(i);

            if (link != null) {
                link.repaint();
            }
        }
    }

    public Textbox getTextbox() {
        if (chain == null) {
            return null;
        }

        if (chain.getActiveTextbox() != null) {
            return chain.getActiveTextbox();
        }

        // With no active box, it falls back to the box at the nearest visible index found from 0.
        return chain.getTextbox(chain.getNearestVisible(0));
    }

    public void paint(Graphics g) {
        // Negative, or the chain's last index, paints unclipped.
        if (getVisibleSection() < 0 ||
            (getVisibleSection() == getChain().getSize() - 1)) {
            super.paint(g);
        }
        else {
            // The caller's clip is restored so drawing after this call is not confined to the
            // band.
            Shape oldClip = g.getClip();
            g.setClip(getSectionClip());
            super.paint(g);
            g.setClip(oldClip);
        }
    }

    /**
     * Builds the band of the visible section in pane pixels. Example: section start 500 at zoom
     * 1.5 gives y=750, so the top is 753; a fixed height of 200 gives h=300 and a clip height of
     * 299; a 600-pixel width with a border of 4 gives 594. Without fixed heights the band is as
     * tall as the pane.
     */
    private Rectangle getSectionClip() {
        int thickness = 0;

        thickness += Chain.getBorderThickness(getTextbox().getThingy());

        // Requires the first child of the root view to be a LinkedBlockView.
        LinkedBlockView view =
            (LinkedBlockView)(getUI().getRootView(this).getView(0));
        float y = view.getSectionStart(getVisibleSection()) *
            (float)view.getZoom();
        float h = (view.getFixedHeights() != null) ?
            view.
            getFixedHeights()[getVisibleSection()] *
            (float)view.getZoom() : getHeight();

        Rectangle clip =
            new Rectangle(1, 3 + (int)y, getWidth() - thickness - 2, (int)h - 1);

        return clip;
    }

    public int getVisibleSection() {
        return visibleSection;
    }

    public void setVisibleSection(int visibleSection) {
        this.visibleSection = visibleSection;
    }



    public static class ChainMouseAdapter extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            ChainEditorPane edit = (ChainEditorPane)e.getSource();
            // Set before the press reaches the surface; mouseReleased clears it.
            edit.getChain().setIgnoreCaretUpdate(true);

            Textbox textBox = edit.getTextbox();

            // The press is forwarded only to a box that is editable.
            if (textBox != null) {
                    if (textBox.isEditable()) {
                    ((Component)textBox.getSurface()).dispatchEvent(e);
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
        	ChainEditorPane edit = null;
            // The adapter may also be registered on non-pane components; for those, edit stays
            // null and no flag is cleared.
            if(e.getSource() instanceof ChainEditorPane)
                edit = (ChainEditorPane)e.getSource();
        
        	// Only popup-trigger releases are handled: a pane forwards the event to its editable
        	// box's surface, and an outline tree shows the popup manager's menu for the PageItem
        	// under the pointer.
        	if (e.isPopupTrigger()) {
        		if(edit != null)
        		{
        			Textbox tb = edit.getTextbox();
        			if(tb != null && tb.isEditable())
        			{
        				((Component)tb.getSurface()).dispatchEvent(e);
        			}
        		}else
            	if(e.getComponent () instanceof OutlineEditorTree)
            	{
            		OutlineEditorTree tree = (OutlineEditorTree) e.getComponent();
            		TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
            		Editor editor = tree.getEditor();
            		// A click outside any row gives a null path and shows no popup.
            		if (tp != null) {
                        Object obj = ((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject();

                        if (obj instanceof PageItem) {
                            PageItem pageItem = (PageItem)obj;

                            boolean editable = !DrmManager.isEditable(pageItem);
                            JPopupMenu popup = editor.getPopupManager().getPopup(pageItem, editable, true);
                            if(popup != null)
                            {
                            	popup.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
            		}
            	}
                
            }

            // Clears the flag that mousePressed set.
            if (edit != null)
                    edit.getChain().setIgnoreCaretUpdate(false);
        }

        /**
         * Maps a point to a document offset through the pane's block view, passing the bounds of
         * the chain's editor pane.
         */
        private static int getClickCaretPosition(ChainEditorPane edit,
                                                 Textbox tb, Point p) {
            LinkedBlockView bv =
                (LinkedBlockView)(edit.getUI().getRootView(edit).getView(0));

            return bv.viewToModel(p.x, p.y,
                                  tb.getChain().getEditorPane().getBounds());
        }
    }

}

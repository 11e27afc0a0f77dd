/*
 * Records a size change of one page item so it can be applied, undone and redone. The constructor
 * captures the item's current width and height as the old size. doEdit, undo and redo all go
 * through resize. resize writes the chosen size into the model item and then updates its on-screen
 * component, any text chain, the opposing-page copy of a repeating item, the selection and the
 * rulers.
 */
package sb.ui.undo.edits.layout;

import java.text.MessageFormat;

import javax.swing.SwingUtilities;

import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.GroupBox;
import sb.editor.comp.ImageBox;
import sb.editor.comp.PageItemComponent;
import sb.model.GroupThingy;
import sb.model.Thingy;
import sb.ui.cutpaste.CutCopyUtils;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.util.FloatDimension;
import sb.util.bundle.LocaleBundle;

public class ResizeComponentEdit extends SBAbstractEdit {
	protected final Editor editor;
	protected Thingy target;
	protected FloatDimension newSize;
	protected FloatDimension oldSize;

	/**
	 * True only while doEdit runs, so the first application does not turn pages; undo and redo
	 * leave it false and turn to the target's page first.
	 */
	protected boolean doingAction;

	
	public ResizeComponentEdit(final Editor editor, final Thingy pageItem, final FloatDimension newSize) {
		this.editor=editor;
		target=pageItem;
		// The old size is read from the item here, so the edit must be built before the item is
		// resized.
		oldSize=new FloatDimension(pageItem.getWidth(), pageItem.getHeight());
		this.newSize=newSize;
	}

	public void doEdit() {
		doingAction=true;
		resize(newSize);
		doingAction=false;
	}

	
	public void undo() {
		resize(oldSize);
		super.undo();
	}

	public void redo() {
		resize(newSize);
		super.redo();
	}

	protected void resize(final FloatDimension size) {
		if(!doingAction)
			editor.getPagesHandler().turn(target);
        // Groups take the new size through a single setSize call rather than separate width and
        // height setters.
        if (target instanceof GroupThingy) {
            final GroupThingy gt = (GroupThingy)target;
            gt.setSize(size.width, size.height);
        } else {
    		target.setWidth(size.width);
    		target.setHeight(size.height);
        }
		
		
		AbstractPageItemComponent comp;
		// Repeating items are looked up through the cut-copy helper rather than the surface
		// manager's rendered component.
		if (target.isRepeating())
		 comp = (AbstractPageItemComponent) CutCopyUtils.getRepeatingComponent(editor, target);
		else {
			comp = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(target);
		}
		if(comp != null) {
			final Surface surface=comp.getSurface();
			if(surface != null) {
				// A group box recalculates its bounds from the new size before they are applied.
				if (comp instanceof GroupBox) {
					((GroupBox) comp).calculateBounds();
				}
				comp.setBounds(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
				if(comp instanceof final Textbox textbox) {
					if(textbox.getChain() != null) {
						// Text edits are ignored while the chain is re-initialised and refreshed,
						// so these changes are not recorded as user edits. Both flags are restored
						// before the queued scroll-bar update runs, because invokeLater defers it
						// until after this method returns.
						TextEditsManager.ignoreTextEdits=true;
						textbox.getChain().init();
						textbox.getChain().setIgnoreCaretUpdate(true);
						textbox.refreshText();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								textbox.processShowScrollBars();
								}
						});
						textbox.getChain().setIgnoreCaretUpdate(false);
						TextEditsManager.ignoreTextEdits=false;
						textbox.getChain().updateChain();
						editor.getFormattingToolBar().setCharacterAttributes(null);
					}
					textbox.requestFocus();
				}
				else if (comp instanceof GroupBox) {
					((GroupBox) comp).dirty();
					((GroupBox)comp).refreshMembersBounds();
				}
				else if (comp instanceof ImageBox) {
					((ImageBox) comp).dirty();
				}
				comp.revalidate();
				handleRepeated(surface, comp);
				// The resized item is selected on the page of the surface that shows it.
				editor.getSelectionModel().select(target, surface.getPage());
				if (comp.getParent() != null)
					comp.getParent().repaint();
			}
		}
		// Rulers are repainted even when no component is rendered for the item.
		editor.getSelectionProcessor().repaintRulers();	
	}

	/**
	 * Applies the new bounds to the copy of a repeating item on the opposing page.
	 */
	protected void handleRepeated(final Surface surface, PageItemComponent comp) {
		if (target.isRepeating() && surface instanceof BookletPageSurface) {
			TableTopSurface tableTopSurface = ((BookletPageSurface) surface).getTableTopSurface();
			Surface _surface = tableTopSurface.getOpposingSurface((BookletPageSurface)surface);
			// The copy is found by the same model item on the opposing surface; if none is
			// rendered there, nothing changes.
			AbstractPageItemComponent component = (AbstractPageItemComponent) _surface.getPageItemComponent(target);
			if (component != null) {
				if (component instanceof GroupBox) {
					((GroupBox)component).calculateBounds();
					((GroupBox)component).dirty();
					((GroupBox)component).refreshMembersBounds();
				} else if (component instanceof ImageBox) {
					((ImageBox)component).dirty();
				}
				component.setBounds(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
				component.revalidate();
			}
		}
	}
	
    public String getPresentationName() {
    	super.getPresentationName();
    	// The shared buffer is reused across calls, so it is emptied before the item's name is
    	// formatted into it.
    	buffer.delete(0, buffer.length());
    	nameParams[0]=target.getName();
    	nameFormatter.format(nameParams, buffer, position);
		return (buffer.toString());
    }

	/**
	 * Creates the formatter once, from the localized pattern, with one argument slot that
	 * getPresentationName fills with the item's name.
	 */
	protected void initPresentation() {
		super.initPresentation();
    	if(nameFormatter == null) {
    		nameFormatter=new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.layout.ResizeComponentEdit.PresentName"));
         	nameParams=new Object[1];
    	}
	}
}

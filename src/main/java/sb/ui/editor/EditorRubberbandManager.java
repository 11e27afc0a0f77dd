/*
 * Extends the surface rubber-band handling with editor-specific steps for resizing, moving and
 * dropping page items. Resize and move requests turn pixel goals into inch-based undoable edits
 * and run them at once, and each edit is returned to the caller. When a drag is processed, the
 * superclass first fills movedObjects, and this class then clears properties on moved graphics
 * objects and passes the collected edits to the editor's undo manager. Around placement it also
 * mutes tab-pane listeners, asks the user before links are broken, and folds cached unlink edits
 * into the matching reposition edit, all keyed by item in the shared movedObjects map.
 */
package sb.ui.editor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.ObjectPropertyClearer;
import sb.dao.DaoManager;
import sb.dialog.EducatingDialog;
import sb.model.GraphicsThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.PageItem;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.RubberBandManager;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.layout.LineResizeComponentEdit;
import sb.ui.undo.edits.layout.RepositionByResizeEdit;
import sb.ui.undo.edits.layout.RepositionComponentEdit;
import sb.ui.undo.edits.layout.ResizeComponentEdit;
import sb.util.FloatDimension;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.SLine2D;

public class EditorRubberbandManager extends RubberBandManager
{
    protected final Editor editor;

    public EditorRubberbandManager( Editor editor, Surface surface )
    {
        // The cast requires a SwingSurface; any other Surface fails here with a
        // ClassCastException.
        super((SwingSurface)surface);
        this.editor = editor;
    }

    @Override
    protected UndoableEdit resizeComponent( PageItem item, Shape goal, boolean retainRatio )
    {
        super.resizeComponent( item, goal, retainRatio );
        int h = goal.getBounds().height;
        int w = goal.getBounds().width;

        // Only for an image on a booklet or study guide page when no drag took place: the goal
        // comes from the item's own zoomed size, shrunk to fit the page and grown to a minimum,
        // replacing the goal's bounds.
        if( item instanceof ImageThingy && !dragged &&
            ( surface instanceof BookletPageSurface || surface instanceof StudyGuideSurface ) )
        {
            float zoom = (float )surface.getZoomFactor();
            float compressFactor = 1.0f;

            // Example: x 50, width 100, zoom 2 and page width 200 give 50 + 200 > 200, so the
            // factor is (200 - 50) / 200 = 0.75.
            if( item.getX() + Math.round( (double)item.getWidth() * zoom ) >  surface.getWidth() )
                compressFactor = (surface.getWidth() - item.getX()) / ( item.getWidth() * zoom );

            // The smaller of the width and height factors wins, so both edges fit on the page.
            if( item.getY() +  item.getHeight() * zoom > surface.getHeight() )
            {
                float temp =  (surface.getHeight() - item.getY()) / ( item.getHeight() * zoom );
                if( temp < compressFactor )
                    compressFactor = temp;
            }

            // Continuing the example with height 50: w = 100 * 2 * 0.75 = 150 and h = 75.
            w = Math.round( item.getWidth() * zoom * compressFactor );
            h = Math.round( item.getHeight() * zoom * compressFactor );

            int min = (int)Math.min( w, h );
            int standart = Math.round( zoom * 0.28f ); // ~ 0.28 inches

            // Both sides are scaled by the same factor, so the shorter side reaches standart and
            // the aspect ratio is kept.
            if( min < standart )
            {
                w = Math.round( w * ( ( float )standart / min ) );
                h = Math.round( h * ( ( float )standart / min ) );
            }

        }

        // Only the side that is too long for the item's own height/width ratio is shortened. With
        // ratio 0.5 and a 150 x 100 goal, currentRatio is about 0.667, so h becomes round(100 *
        // 0.5 / 0.667) = 75.
        if( retainRatio )
        {
            float ratio = item.getHeight() / item.getWidth();
            float currentRatio = ( float )h / w;

            // A zero divisor, as in 0/0, gives NaN; in that case the goal is kept unchanged.
            if( !Double.isNaN( ratio ) && !Double.isNaN( currentRatio ) )
            {
                if( currentRatio > ratio )
                    h = Math.round( h * ratio / currentRatio );
                else
                    w = Math.round( w * currentRatio / ratio );
            }
        }

        // Each side of a text item grows by one pixel before it is converted to inches.
        if( item instanceof TextThingy )
        {
            // TODO: figure out the real reason of such deviation 
            w++;
            h++;
        }

        // Item bounds are in pixels.
        FloatDimension goalInInches = Ruler.pixToInches( w, h, (float)surface.getZoomFactor() );

        // For Undo/Redo.
        ResizeComponentEdit edit;
        // A line records the direction of its shape from before the resize, taken from origShapes,
        // so that undo can restore its orientation.
        if( item instanceof GraphicsThingy && ((GraphicsThingy)item).isLine() )
        {
            edit = new LineResizeComponentEdit( editor, (GraphicsThingy)item, goalInInches );
            Line2D oldLine = (Line2D)origShapes.get( item );
            ((LineResizeComponentEdit)edit).setOldDirection(SLine2D.detectDirection( oldLine) );
        }
        else
        {
            edit = new ResizeComponentEdit( editor, (Thingy)item, goalInInches );
        }
        // The edit is applied right away; the caller gets it already done, ready for undo.
        edit.doEdit();

        return edit;
    }

    @Override
    protected UndoableEdit moveComponent( PageItem item, Point goalInPixels )
    {
        double zoomFactor = surface.getZoomFactor();
        Point2D.Float goalInInches = Ruler.pixToInches( goalInPixels, (float)zoomFactor );

        // For Undo/Redo.
        RepositionComponentEdit edit = new RepositionComponentEdit( editor, item, goalInInches );

        // The reposition runs inside a DAO transaction, so the stored position is committed
        // together with the edit.
        DaoManager.startTransaction();

        // Redo.
        edit.doEdit();
        DaoManager.commitTransaction();

        return edit;
    }

    @Override
    protected void process( boolean undoable )
    {
        // The superclass fills movedObjects, which the property clearing and the undo step below
        // read.
        super.process( undoable );

        clearMovedObjectsProperties();

        // Undo/Redo
        if( surface.isUndoable() )
        {
            // Mode 1 maps to undo type 2, and every other mode maps to 3.
            int undoType = mode == 1 ? 2 : 3;
            editor.getEditorUndoManager().handleUndo(
                    movedObjects.values(), undoType );
        }

        // Rulers are repainted only while something is selected.
        if( surface.getSelectionModel().size() > 0 )
            editor.getSelectionProcessor().repaintRulers();
    }

    protected void processMargins( int mode )
    {
        super.processMargins( mode );

        // Only an EditorSurface gets the current and original drag points for its own margin
        // handling.
        if( surface instanceof EditorSurface )
        {
            ((EditorSurface)surface).processMargins( currentPoint, originalPoint, mode );
        }
    }

    public void reset()
    {
        super.reset();

        // Emptying movedObjects keeps edits from one drag out of the next undo batch.
        movedObjects.clear();
    }

	private void clearMovedObjectsProperties()
	{
		// The flag passed to each object is the negation of whether the previous object showed a
		// warning, so the object right after one that warned is told not to warn.
		boolean displayWarning = true;
		for (PageItem item : movedObjects.keySet())
		if (item instanceof GraphicsThingy)
		{
			GraphicsThingy object = (GraphicsThingy) item;
			boolean warningDisplayed = clearObjectProperties(object, displayWarning);
			displayWarning = !warningDisplayed;
		}
	}

	private boolean clearObjectProperties(GraphicsThingy target, boolean displayWarning)
	{
		return ObjectPropertyClearer.checkToClearProperties(editor, target, displayWarning);
	}

    protected void applySizeAndPosition( PageItem item, Rectangle bounds, boolean undoable )
    {
        try
        {
            // Listeners are restored in finally, so an exception in placement still leaves them
            // attached.
            editor.getEditorTabPane().removeOEListeners();

            super.applySizeAndPosition( item, bounds, undoable );
        }
        finally
        {
            editor.getEditorTabPane().restoreOEListeners();
        }
    }

    protected void handleRepositionByResize( PageItem item, UndoableEdit edit )
    {
        // break all links if necessary
        if( item instanceof TextThingy )
        {
            TextThingy textThingy = (TextThingy)item;

            // check if some text links break before writing text
            surface.getLinkManager().checkLinksBreakage( textThingy, false );
        }
        else if( item instanceof Idea )
        {
            Idea ideaItem = (Idea)item;

            // check if some idea links break before writing idea
            surface.getLinkManager().checkLinksBreakage( ideaItem, false );
        }

        List<UndoableEdit> unlinkEdits = null;
        // Without an active undo manager, no unlink edits are gathered and only the superclass
        // step runs.
        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        if( undoManager != null )
            unlinkEdits = undoManager.getCache();

        super.handleRepositionByResize( item, edit );

        // Unlink edits join the item's edit in movedObjects. A RepositionByResizeEdit takes them
        // directly; any other edit is wrapped in a CompoundEdit after them, which undoes in
        // reverse order.
        if( unlinkEdits != null && unlinkEdits.size() > 0 )
        {
            // add unlink edits to reposition edit
            // should be added first for undo to run last
            UndoableEdit reposByResizeEdit = movedObjects.get( item );

            if( reposByResizeEdit instanceof RepositionByResizeEdit )
            {
                for( UndoableEdit unlinkEdit : unlinkEdits )
                {
                    reposByResizeEdit.addEdit( unlinkEdit );
                }
            }
            else
            {
                CompoundEdit unlinkByMoveEdit = new CompoundEdit();
                for( UndoableEdit unlinkEdit : unlinkEdits )
                {
                    unlinkByMoveEdit.addEdit( unlinkEdit );
                }
                unlinkByMoveEdit.addEdit( reposByResizeEdit );
                unlinkByMoveEdit.end();
                // The closed compound replaces the item's entry, so the undo batch built in
                // process sees unlink and reposition as one step.
                movedObjects.put( item, unlinkByMoveEdit );
            }

            // The cache is cleared so these unlink edits are not picked up again for another item.
            undoManager.clearCache();
        }
    }

    @Override
    protected void applySizeAndPosition(PageItem item, Shape rect, boolean undoable)
    {
        // check if moving the item requires breaking links
        float rectY = Ruler.pixelToInch( Math.round( (float)rect.getBounds().getLocation().getY() ) )
                / (float)surface.getZoomFactor();

        if( DefaultLinkManager.needBreakLinks( item, rectY ) )
        {
            String mes = LocaleBundle.getText( "sb.ui.surface.AbstractSurface.lbl.BreakLinksMessage" );
            boolean proceed = false;

            // On Mac the user is only informed and placement always goes on; elsewhere choosing
            // cancel leaves the item where it was.
            if( Platform.isMac() )
            {
                EducatingDialog.showMessage( editor, "sb.ui.surface.AbstractSurface.lbl.BreakLinksTitle",
                        mes, "Ideas_and_the_Outline_Tab.htm",
                        SelnovikUser.Education.LINKS_BREAKAGE, false );

                // only informed on Mac, always proceeds
                proceed = true;
            }
            else
            {
                int choice = EducatingDialog.showConfirmMessage( editor, "sb.ui.surface.AbstractSurface.lbl.BreakLinksTitle",
                        mes, "Ideas_and_the_Outline_Tab.htm",
                        SelnovikUser.Education.LINKS_BREAKAGE, false );

                if( choice == JOptionPane.CANCEL_OPTION )
                {
                    return;
                }
                else
                {
                    proceed = true;
                }
            }

            if( proceed )
            {
                // breakage is done after proceed 
                super.applySizeAndPosition( item, rect, undoable );
            }

        }
        else
        {
            super.applySizeAndPosition( item, rect, undoable );
        }
    }
}

/*
 * Mirrors selection-model events onto rendered components: each callback finds the surface for a
 * page, looks up the page item's component there, and selects or deselects it, doing nothing when
 * no surface or component exists.
 */
package sb.ui.editor;

import sb.editor.comp.PageItemComponent;
import sb.model.Page;
import sb.model.PageItem;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.Surface;

public class SelectionModelListener implements SelectionModel.SelectionListener {

    private final Editor editor;

    public SelectionModelListener(Editor editor) {
        this.editor = editor;
    }

    public void deselected(PageItem pageItem) {
        Page page = editor.getPagesHandler().getPageFor(pageItem);
		Surface surface = editor.getSurfaceManager().getSurfaceForPage(page);
		PageItemComponent pic = surface == null ? null : surface.getPageItemComponent(pageItem);

        if (pic != null) {
            pic.deselect();
        }
    }

    /**
     * The page given by the caller is tried first; if it has no surface, or the item has no
     * component on it, the page the pages handler assigns to the item is tried instead.
     */
    public void selected(PageItem pageItem, Page page, boolean editState) {
    	Page selPage = page;

		Surface surface = editor.getSurfaceManager().getSurfaceForPage(selPage);
		PageItemComponent pic = surface == null ? null : surface.getPageItemComponent(pageItem);

		if (pic == null) {
			selPage = editor.getPagesHandler().getPageFor(pageItem);
			surface = editor.getSurfaceManager().getSurfaceForPage(selPage);
			pic = surface == null ? null : surface.getPageItemComponent(pageItem);
		}

        if (pic != null) {
            pic.select();
            // Edit state is applied only after select, and only when a component was found.
            pic.setEditState(editState);
        }
    }

}

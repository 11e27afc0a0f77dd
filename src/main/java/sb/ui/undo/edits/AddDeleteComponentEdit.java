/*
 * Records one add or removal of a page item (a Thingy or an Idea) so that it can be undone and
 * redone. The constructors capture the item, its page, its study link partner, the hash of its
 * data and a localized page label. addComponent performs the first add: it places the component on
 * the surface, updates the outline tree and registers this edit with the active undo manager.
 * Afterwards undo and redo call add or delete depending on operationType, restoring data from
 * HashCache, study links, outline entries and text item page numbers along the way.
 */
package sb.ui.undo.edits;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JLayeredPane;
import javax.swing.event.DocumentEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.editor.comp.CompFactory;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageNumbering;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextItemUpdater;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.TextItemWatchDog;
import sb.ui.editor.Editor;
import sb.ui.editor.ViewModeToolbar;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.TextEditsManager;
import sb.util.HashCache;
import sb.util.PageNumberType;
import sb.util.bundle.LocaleBundle;

public class AddDeleteComponentEdit extends SBAbstractEdit {

	private final Editor          editor;
	protected Surface             surface;
	/**
	 * Position handed to surface.addPageItemComponent in addComponent; only the surface-based
	 * constructor sets it.
	 */
	protected Point               point;
	/**
	 * Component that shows the item; created lazily through CompFactory when null, and replaced by
	 * the rendered component on delete or after repeated items are re-rendered.
	 */
	protected PageItemComponent   ic;
	protected PageItem            pageItem;
	protected Page                page;
	/**
	 * undo removes the item when this is 1 or 5 and re-adds it otherwise, while redo does the
	 * opposite; initPresentation also uses it to pick the name format.
	 */
	protected int                 operationType;
	/**
	 * Data hash taken at construction or in setPageItem, used as the HashCache key that restores
	 * the thingy's data whenever it is added back.
	 */
	protected String              thingyHash;
	protected boolean             refreshTextItems;
	/**
	 * Localized label of the page or surface, passed as the second argument of the presentation
	 * name format.
	 */
	protected Object              pagePresentation; // String
	/**
	 * Text items gathered at construction for TextThingy and GroupThingy items; add hands them
	 * back to the book. For other items it stays null.
	 */
	protected List<TextItem>      textItems;
	/**
	 * When set, add re-attaches this pattern to the thingy and to the page's booklet.
	 */
	protected ThingyRepeatPattern repeatPattern;
	/**
	 * Makes handleTextItemPageNumbers start the watch dog even when no text items are found, and
	 * pass null instead of the page.
	 */
	protected boolean             updateAllScopes;
	/**
	 * Study link partner; add links it back to the item and delete clears the link.
	 */
	protected PageItem            linkedItem;

	/**
	 * Passes createComponent as false, so the component is built later by addComponent or
	 * updateUIAfterAdd.
	 */
	public AddDeleteComponentEdit(Editor editor, PageItem pageItem, int operationType) {
		this(editor, pageItem, operationType, false);		 
	}
	
	/**
	 * Used when only the item is known: the page comes from the pages handler, and the label comes
	 * from the thingy kind or, for other items, from the page number.
	 */
	public AddDeleteComponentEdit(Editor editor, PageItem pageItem,
			int operationType, boolean createComponent) {
		
		this.editor = editor;
		this.pageItem = pageItem;
		page = editor.getPagesHandler().getPageFor(pageItem);
		linkedItem = pageItem.getStudyLink();
		this.operationType = operationType;
		if (createComponent) ic = CompFactory.getComponentByPageItem(pageItem);
		setThingyHash(pageItem);
		if (pageItem instanceof Thingy) {
			Thingy thingy = (Thingy)pageItem;
			prepareTextItems();
			representationForThingy(thingy);
		} else if (page != null){
			pagePresentation = MessageFormat.format(LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.BookPage"),
					new Object[] {PageNumbering.getPageNumberByType(page.getPageType(),
							page.getPageNumber(), PageNumberType.arabic)});
		}

		if (Textbox.getTemptextbox() != null) editor.setActiveTool(null);
	}

	/**
	 * Used when the item comes from a component on a surface. If ic is null, pageItem stays null
	 * and only the surface label can be set.
	 */
	public AddDeleteComponentEdit(Editor editor, Surface surface,
			PageItemComponent ic, Point p, int operationType) {
		
		this.editor = editor;
		this.surface = surface;
		this.ic = ic;
		this.point = p;
		this.operationType = operationType;
		page = null;
		if (ic != null) {
			pageItem = ic.getPageItem();
			setThingyHash(pageItem);
			if (pageItem != null) {
				prepareTextItems();
				page = pageItem.getPage();
				linkedItem = pageItem.getStudyLink();
			}
		}
		// With no surface, the label depends on the thingy kind or, for other items, on the page
		// number.
		if (surface == null) {
			if (pageItem instanceof Thingy) {
				Thingy thingy = (Thingy)pageItem;
				page = thingy.getPageSafe();
				representationForThingy(thingy);
			} else if (pageItem != null){
				page = pageItem.getPage();
				if (page != null) {
					pagePresentation = MessageFormat.format(LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.BookPage"),
							new Object[] {PageNumbering.getPageNumberByType(page.getPageType(),
									page.getPageNumber(), PageNumberType.arabic)});
				}
			}
		} else {
			// The item's own page takes precedence, and the surface's page is used only as a
			// fallback.
			if (page == null) page = surface.getPage();
			String id = surface.getId();
			// The resource key ends with the surface id, so each surface id needs its own entry.
			// On a TableTopSurface, or when the page is null, the text is used without formatting.
			String text = LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit."+id);
			pagePresentation = text;
			// We don't want page name to appear in TableTop Surface classes
			if (!(surface instanceof TableTopSurface) && page != null) {
				Object[] args = {PageNumbering.getPageNumberByType(page.getPageType(),
						page.getPageNumber(), PageNumberType.arabic)};
				pagePresentation = MessageFormat.format(text, args);
			}
		}

	}

	public Object getPagePresentation() {
		return pagePresentation;
	}

	public PageItem getPageItem() {
		return pageItem;
	}

	/**
	 * The hash is refreshed too, so a later add restores the data of the new item.
	 */
	public void setPageItem(PageItem pageItem) {
		this.pageItem = pageItem;
		setThingyHash(pageItem);
	}
	public void setRefreshTextItems(boolean refresh) {
		this.refreshTextItems = refresh;
	}
	public boolean isRefreshTextItems() {
		return refreshTextItems;
	}
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}
	public PageItemComponent getInteractiveComponent() {
		return ic;
	}
	public void setInteractiveComponent(PageItemComponent ic) {
		this.ic = ic;
	}
	public ThingyRepeatPattern getRepeatPattern() {
		return repeatPattern;
	}
	public void setRepeatPattern(ThingyRepeatPattern repeatPattern) {
		this.repeatPattern = repeatPattern;
	}


	/**
	 * Only Thingy items change the hash; for any other item it keeps its previous value. For a
	 * TextThingy the hash is read from the top of its chain rather than from the item itself.
	 */
	public void setThingyHash(PageItem pageItem) {
		if (pageItem instanceof Thingy) {
			if (pageItem instanceof TextThingy)
				thingyHash = ((TextThingy)pageItem).getChainTop()
				.getThingyData().getCurrentHash();
			else thingyHash = ((Thingy)pageItem).getThingyData().getCurrentHash();
		}
	}

	/**
	 * refreshTextItems is turned on only when at least one text item is found, which is what later
	 * lets add and delete refresh page numbers.
	 */
	protected void prepareTextItems() {
		if (pageItem instanceof TextThingy ||
				pageItem instanceof GroupThingy) {
			textItems = new ArrayList<TextItem>(0);
			TextItemUpdater.gatherTextItems(editor.getActiveBook(), pageItem,
					textItems);
			if (!textItems.isEmpty()) refreshTextItems = true;
		}
	}

	/**
	 * Passing true allows the edit to go onto the regular undo stack rather than the cache.
	 */
	public void addComponent() {
		addComponent(true);
	}

	public void addComponent(boolean undoable) {

		// Returns without doing anything when the edit has neither a surface nor a page to add to.
		if (surface == null && page == null) return;

		if (linkedItem != null) {
			
		
			// An item that already has another study link cannot take a second one, so this throws
			// instead of overwriting the link.
			if (pageItem.getStudyLink() != null && pageItem.getStudyLink() != linkedItem) {
				throw new IllegalArgumentException("Can't link already linked object");
			} else {
				// The partner's link is pointed at this item, so both sides refer to each other.
				linkedItem.setStudyLink(pageItem);
			}
		}
		
		// reset the study link tool
		editor.getStudyLinkManager().resetTool();
		
		// Items for book pages, booklet page surfaces and study guide surfaces go through
		// handleBookPageAdd. Table top items are persisted together with their page in a single
		// DAO transaction, with the data restored from the hash and repeating switched off before
		// the thingy is added.
		if (((page != null) && (page.getBook()!= null)) ||
			surface instanceof BookletPageSurface ||
			surface instanceof StudyGuideSurface) {
			handleBookPageAdd();
		} else if (surface != null && surface instanceof TableTopSurface) {
			DaoManager.startTransaction();
			Thingy thingy = (Thingy)pageItem;
			DaoManager.getThingyDao().makePersistent(thingy);
			thingy.setData(HashCache.getData(thingyHash));
			if (thingy.isRepeating()) thingy.stopRepeating();
			page.addThingy(thingy);
			DaoManager.getPageDao().makePersistent(page);
			DaoManager.commitTransaction();
		}
		
		if (ic == null)
			ic = CompFactory.getComponentByPageItem(pageItem);
		// Each component already in the default layer is moved one step up in z before the new one
		// is placed. For example, z values 0 and 1 become 1 and 2. Idea components skip this, and
		// each existing component's item is cast to Thingy.
		if (surface != null && !(ic instanceof IdeaComponent)) {
			Collection<PageItemComponent> components =
				surface.getPageItemComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
			for (PageItemComponent component : components) {
				Thingy thingy = (Thingy)component.getPageItem();
				thingy.setZ(thingy.getZ() + 1);
			}
			surface.addPageItemComponent(ic, point);
		}
		
		SwingSurface.setFocusObject(surface);

		// Outline updates and undo registration happen only while an active book exists.
		Selnovik selnovik = editor.getActiveBook();
		if (selnovik != null) {
			manageOutlineEditor();
			manageUndoableEdit(undoable);
		}

		if (surface != null) editor.getPasteHandler().setPasteSurface(surface);
		// The booklet comes from the page, falling back to the surface's page.
		Booklet booklet = (page != null) ? page.getBooklet() : surface.getPage().getBooklet();
		if (booklet != null) {
			List<Page> contentPages = booklet.getContentTypePages();
			// If the booklet marks an auto-inserted page and that last content page is this edit's
			// page, the flag is cleared once the item lands on it.
			if (booklet.isPageAutoInserted()) {
				Page autoInserted = contentPages.get(contentPages.size() - 1);
				if (autoInserted.equals(page)) booklet.setPageAutoInserted(false);
			}
		}

	}

	/**
	 * The chosen add or delete runs first, and the superclass then updates the undo state.
	 */
	@Override
	public void undo() {
		if (operationType == 1 || operationType == 5)
			delete();
		else
			add();
		super.undo();
	}

	@Override
	public void redo() {
		if (operationType == 1 || operationType == 5)
			add();
		else
			delete();
		super.redo();
	}

	/**
	 * Undoing an add, or redoing a delete, runs this method. A thingy with a repeat pattern is
	 * removed by dropping that pattern from the book; otherwise the item is removed from its page.
	 * Study links, the rendered component, persistence, the outline entry and text item page
	 * numbers are handled afterwards.
	 */
	protected void delete() {
		if (editor.isPatternView())
			editor.getViewSwitcher().switchToLayoutView();
		editor.getSelectionModel().deselect(pageItem);
		editor.getPagesHandler().turn(pageItem);
		if (pageItem instanceof Thingy) {
			Thingy thingy = (Thingy)pageItem;
			if (thingy.getThingyRepeatPattern() != null)
				thingy.getBook().removeThingyRepeatPattern(
						thingy.getThingyRepeatPattern());
			else
				page.removeThingy(thingy);
			if (Textbox.getTemptextbox() != null && 
				Textbox.getTemptextbox().getThingy().equals(thingy)) {
					editor.setActiveTool(null); 
			}
		} else if (pageItem instanceof Idea)
			page.removeIdea((Idea)pageItem);

		// do study link - pass here is delete flag
		handleStudyLink(true);
		// just close the study link tool if it exists
		if (editor.getStudyLinkManager().getLinkableItem() != null) editor.getStudyLinkManager().resetTool();
		
		
		// The rendered component and its surface are kept in ic and surface, so a later add reuses
		// them.
		PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
		if (comp != null) {
			ic = comp;
			surface = comp.getSurface();
			if (surface != null) {
				surface.removePageItemComponent(comp);
				((Component)surface).repaint();
				// Passing false removes the copy of a repeating item from the opposing page of the
				// spread.
				handleRepeated(surface, false);
			}
		}
		// Pages without a booklet are saved through the page DAO after the change.
		if (page.getBooklet() == null) {
			DaoManager.getPageDao().makePersistent(page);
		}

		Selnovik selnovik = editor.getActiveBook();
		if (selnovik != null) {
			OutlineEditorTreeModel outlineView = editor.getViewManager().
			getOutlineView(page.getBooklet());
			if (outlineView != null) outlineView.delete(pageItem);
			if (refreshTextItems && (pageItem instanceof TextThingy || pageItem instanceof GroupThingy))
				handleTextItemPageNumbers(selnovik, page);
		}

	}

	/**
	 * Undoing a delete, or redoing an add, runs this method. The item is removed from its page
	 * before being added back below, and the view is switched from pattern view to layout view
	 * first.
	 */
	protected void add() {

		if (editor.isPatternView())
			editor.getViewSwitcher().switchToLayoutView();

		editor.getSelectionModel().deselectAll();
		if (page != null) {
			if (pageItem instanceof Thingy) {
				Thingy thingy = (Thingy)pageItem;
				page.removeThingy(thingy);
			} else if (pageItem instanceof Idea)
				page.removeIdea((Idea)pageItem);
		}
		Selnovik selnovik = editor.getActiveBook();
		if (pageItem instanceof Thingy) {
			Thingy thingy = (Thingy)pageItem;
			// Repeating thingies are re-attached to their pattern and are not added to the page
			// directly. Only non-repeating thingies get their data restored from the hash.
			if (repeatPattern != null) {
				thingy.setThingyRepeatPattern(repeatPattern);
				page.getBooklet().addRepeatPattern(repeatPattern);
			}

			if (!thingy.isRepeating()) {
				thingy.setData(HashCache.getData(thingyHash));
				page.addThingy((Thingy)pageItem);
			}
			// For a page without a booklet, the active user is persisted through the user DAO.
			if (page.getBooklet() == null)
				DaoManager.getUserDao().makePersistent(UserManager.getActiveUser());
		}
		else if (pageItem instanceof Idea)
			page.addIdea((Idea)pageItem);

		// The study link is restored before the UI is rebuilt, so surfaces and trees see the link.
		handleStudyLink(false);
		updateUIAfterAdd();

		if (selnovik != null) {
			OutlineEditorTreeModel outlineView = editor.getViewManager().
			getOutlineView(page.getBooklet());

			if (outlineView != null) {
				outlineView.add(pageItem);
				editor.getOutlineEditorTree(page.isBookPage()).select(pageItem);
			}

			// The gathered text items go back to the book before page numbers are recalculated.
			if (refreshTextItems && (pageItem instanceof TextThingy ||
					pageItem instanceof GroupThingy)) {
				selnovik.addTextItems(textItems);
				handleTextItemPageNumbers(selnovik, page);
			}
		}

		editor.repaint();

	}

	/**
	 * The static TextEditsManager ignore flags stay on while the component is rebuilt and are
	 * reset before the item is selected.
	 */
	protected void updateUIAfterAdd() {

		TextEditsManager.ignoreComplexTextEdits = true;
		TextEditsManager.ignoreTextEdits = true;
		surface = handleSurfaceForPage(page);

		if (surface != null) {
			if (ic == null)
				ic = CompFactory.getComponentByPageItem(pageItem);
			// Any existing component for the item is removed first, so the surface ends up holding
			// only ic.
			PageItemComponent pic = surface.getPageItemComponent(pageItem);
			if (pic != null)
				surface.removePageItemComponent(pic);
			surface.addPageItemComponent(ic);
			// A textbox gets the surface zoom and refreshed text, is scrolled to the origin with
			// an empty Rectangle, and has its chain updated.
			if (ic instanceof Textbox) {
				Textbox textbox = (Textbox)ic;
				textbox.getTextPane().setZoom(surface.getZoomFactor());
				textbox.refreshText();
				textbox.getScroll().scrollRectToVisible(new Rectangle());
				if (textbox.getChain() != null)
					textbox.getChain().updateChain();
				editor.getTextEditsManager().updateContext(true);
			} else if (ic instanceof GroupBox) {
				((GroupBox)ic).setZoom(surface.getZoomFactor());
				((GroupBox)ic).refreshMembersBounds();
				((GroupBox)ic).refreshTextboxes();
			}
			handleRepeated(surface, true);

			Booklet booklet = page.getBooklet();
			if (booklet != null) {
				// A book item added while the toolbar shows only the study guide, or another
				// booklet's item added while it shows only the book, switches the view mode to
				// Both.
				if (booklet.isBook()) {
					if (editor.getViewModeToolbar().getViewMode().equals(ViewModeToolbar.ViewMode.StudyGuide))
						editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Both);
				} else {
					if (editor.getViewModeToolbar().getViewMode().equals(ViewModeToolbar.ViewMode.Book))
						editor.getViewModeToolbar().setViewMode(ViewModeToolbar.ViewMode.Both);
				}
			}


		}
		TextEditsManager.ignoreComplexTextEdits = false;
		TextEditsManager.ignoreTextEdits = false;

		editor.getSelectionModel().select(pageItem, page);

	}

	/**
	 * The book is looked up from the page, or else from the surface's page. Items are added only
	 * when the page is set, and a thingy's data is restored from the hash after it is added.
	 */
	private void handleBookPageAdd() {
		Selnovik selnovik = (page != null)? page.getBook() : surface.getPage().getBook();
		if (selnovik == null && pageItem == null) return;

		if (pageItem instanceof Thingy) {
			Thingy thingy = (Thingy)pageItem;
			if (page != null) {
				page.addThingy(thingy);
				thingy.setData(HashCache.getData(thingyHash));
			}
		} else if (pageItem instanceof Idea) {
			Idea il = (Idea)pageItem;
			if (page != null)
				page.addIdea(il);
		}
	}

	/**
	 * Pages without a booklet use the book table top surface, picking the full-screen variant when
	 * the editor is full screen. Any other page is turned to first, and then its surface is
	 * returned.
	 */
	protected Surface handleSurfaceForPage(Page target) {
		Booklet booklet = target.getBooklet();
		if (booklet == null) {
			return editor.isFullScreen()
			? editor.getSurfaceManager().getBookTableTopSurfaceFS()
					: editor.getSurfaceManager().getBookTableTopSurface();
		} else {
			editor.getPagesHandler().turn(target);
			return editor.getSurfaceManager().getSurfaceForPage(target);
		}
	}

	/**
	 * Acts only on repeating content thingies. On add, it re-renders the whole content onto the
	 * book table top, or the active study guide page, and then adopts the rendered component as
	 * ic. On removal from a booklet page, it also removes the copy from the opposing page surface.
	 */
	protected void handleRepeated(Surface target, boolean add) {
		
		if (!(pageItem instanceof Thingy)) return;
		Thingy thingy = (Thingy)pageItem;
		if (!thingy.isRepeating() || !thingy.isContent()) return;

		if (add) {
			Selnovik selnovik = thingy.getBook();
			if (selnovik == null)
				return;
			if (target instanceof BookletPageSurface) {
				editor.getRenderer().render(selnovik.getContent(),
						editor.getContentState(selnovik),
						editor.getSurfaceManager().getBookTableTopSurface());
			} else if (target instanceof StudyGuideSurface)
				editor.getRenderer().renderPage(editor.getActiveSgPage(),
						editor.getStudyGuidePanel().getStudyGuideSurface());

			PageItemComponent renderedComponent = editor.getSurfaceManager()
			.getRenderedComponent(pageItem);
			if (renderedComponent != null) ic = renderedComponent;
		} else if (target instanceof BookletPageSurface) {
			TableTopSurface tableTopSurface = ((BookletPageSurface)target).getTableTopSurface();
			SwingSurface opposingSurface = tableTopSurface.getOpposingSurface((BookletPageSurface)target);
			PageItemComponent component = opposingSurface.getPageItemComponent(thingy);
			if (component != null) {
				opposingSurface.removePageItemComponent(component);
				opposingSurface.repaint();
			}
		}

	}

	/**
	 * Text items are gathered again from the current book state. Each call starts a new thread
	 * that runs the same watch dog instance from the editor.
	 */
	protected void handleTextItemPageNumbers(Selnovik selnovik, Page page) {
		List<TextItem> elements = new ArrayList<TextItem>(0);
		TextItemUpdater.gatherTextItems(selnovik, pageItem, elements);
		if (!elements.isEmpty() || updateAllScopes) {
			TextItemWatchDog watchDog = editor.getTextItemWatchDog();
			watchDog.setBook(selnovik);
			watchDog.setPage(updateAllScopes ? null : page);
			new Thread(watchDog, "TextItemsWatchDog").start();
		}
	}

	public PageItem getLinkedItem() {
		return linkedItem;
	}

	public void setLinkedItem(PageItem linkedItem) {
		this.linkedItem = linkedItem;
	}

	/**
	 * The superclass call is made only for its side effects and its result is discarded. With a
	 * hypothetical pattern "{0} on {1}", an item named Title and the label Page 3 give "Title on
	 * Page 3".
	 */
	@Override
	public String getPresentationName() {
		super.getPresentationName();
		buffer.delete(0, buffer.length());
		nameParams[0] = pageItem.getName();
		nameFormatter.format(nameParams, buffer, position);
		return buffer.toString();
	}

	/**
	 * The formatter is built only once. Operation types other than 0, 1, 4 and 5 leave
	 * nameFormatter null, although nameParams is still allocated with the page label.
	 */
	@Override
	protected void initPresentation() {
		super.initPresentation();
		if (nameFormatter == null) {
			switch (operationType) {
			case 0:
				nameFormatter = new MessageFormat(
						LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.DeletedName"));
				break;
			case 1:
				nameFormatter = new MessageFormat(
						LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.AddedName"));
				break;
			case 4:
				nameFormatter = new MessageFormat(
						LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.CutName"));
				break;
			case 5:
				nameFormatter = new MessageFormat(
						LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.PasteName"));
				break;
			}
			nameParams = new Object[2];
			nameParams[1] = pagePresentation;
		}
	}

	public void setUpdateAllScopes(boolean updateAllScopes) {
		this.updateAllScopes = updateAllScopes;
	}

	/**
	 * The scope of the last text item that has any pages wins, because later items overwrite
	 * earlier results. For example, items with both kinds of pages and then content pages only
	 * give 1. textItems must be non-null, which prepareTextItems guarantees only for TextThingy
	 * and GroupThingy items.
	 */
	public int getTextItemsScope() {

		// -1: none, 0: content and study guide, 1: content, 2: study guide
		int result = -1;

		if (textItems.size() > 0) {

			// iterate textItems - for each item, check that there are content and
			// study guide pages - if there are, scope is both
			for (TextItem item : textItems) {
				if (item.getContentPages().size() > 0 && item.getStudyguidePages().size() > 0) {
					result = 0;
				} else if (item.getContentPages().size() > 0) {
					result = 1;
				} else if (item.getStudyguidePages().size() > 0) {
					result = 2;
				}
			}

		} 

		return result;

	}

	/**
	 * On delete with no stored partner, the item's current link partner is captured so a later add
	 * can restore it, and only the partner's link is cleared. With a stored partner, both sides
	 * are cleared. On add, only the partner's link is set back to this item. Each change repaints
	 * the partner's surface and refreshes the cell renderers of both outline trees.
	 */
	protected void handleStudyLink(boolean deleteLink) {

		// "true" is a delete op
		boolean updateTree = false;

		SurfaceManager manager = editor.getSurfaceManager();
		if (deleteLink) {

			if (linkedItem == null) {
				if (pageItem.getStudyLink() != null) {
					linkedItem = pageItem.getStudyLink();
					linkedItem.setStudyLink(null);
					PageItemComponent sourceComp = manager.getRenderedComponent(linkedItem);
					if (sourceComp != null) ((Component)sourceComp.getSurface()).repaint();
					updateTree = true;
				}
			} else {
				linkedItem.setStudyLink(null);
				pageItem.setStudyLink(null);
				
				PageItemComponent sourceComp = manager.getRenderedComponent(linkedItem);
				if (sourceComp != null) ((Component)sourceComp.getSurface()).repaint();
	
				updateTree = true;
			}
			
		} else {
			// re-link the linked item to the page item
			if (linkedItem != null) {
				linkedItem.setStudyLink(pageItem);	
				
				PageItemComponent sourceComp = manager.getRenderedComponent(linkedItem);
				if (sourceComp != null) ((Component)sourceComp.getSurface()).repaint();
	
				updateTree = true;
			}
		}
		
			
		if (updateTree) {
			OutlineEditorTree outlineEditorTree = editor.getOutlineEditorTree(true);
			if (outlineEditorTree != null) outlineEditorTree.updateCellRenderers();
			outlineEditorTree = editor.getOutlineEditorTree(false);
			if (outlineEditorTree != null) outlineEditorTree.updateCellRenderers();
		}
	}

	/**
	 * Content thingies get the BookPage label and study guide thingies the SGPage label, each with
	 * the page number in arabic numerals. Any other thingy gets the TableTop label with no number.
	 * With a null page, the first two cases leave the label unchanged.
	 */
	protected void representationForThingy(Thingy thingy) {
		
		if (thingy.isContent()) {
			if (page != null) {
				pagePresentation = MessageFormat
				.format(LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.BookPage"),
						new Object[] { PageNumbering.getPageNumberByType(page
								.getPageType(), page.getPageNumber(), PageNumberType.arabic) });
			}
		} else if (thingy.isStudyGuide()) {
			if (page != null) {
				pagePresentation = MessageFormat
				.format(LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.SGPage"),
						new Object[] { PageNumbering.getPageNumberByType(page
								.getPageType(), page.getPageNumber(), PageNumberType.arabic) });
			}
		} else {
			pagePresentation = LocaleBundle.loadText("sb.ui.undo.edits.AddDeleteComponentEdit.TableTop");
		}
	}

	/**
	 * Pending text changes are accepted first. When imported text content exists for a TextThingy,
	 * this edit and a TextEdit inserting the textbox's full text at offset 0 are wrapped in a
	 * CompoundEdit, which is closed with end() so they undo as one step. The edit goes onto the
	 * stack only when undoable is true and the surface exists and is undoable; otherwise it is
	 * cached.
	 */
	protected void manageUndoableEdit(boolean undoable) {
		editor.getTextEditsManager().acceptChanges();
		BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();
		if (activeManager != null) {
			UndoableEdit edit = this;
			if (editor.getImportedTextContent() != null && pageItem instanceof TextThingy) {
				edit = new CompoundEdit() {
					@Override
					public String getPresentationName() {
						return "Insert text from file";
					}
				};
				edit.addEdit(this);
				TextThingy textThingy = (TextThingy)pageItem;
				String content = ((Textbox)ic).getText();
				edit.addEdit(new TextEdit(editor, textThingy, 
						Arrays.asList(new DocumentEvent.EventType[] {DocumentEvent.EventType.INSERT}), "", content, 0, 0));
				((CompoundEdit)edit).end();
			}
			if (undoable && surface != null && surface.isUndoable())
				activeManager.addEdit(edit);
			else
				activeManager.addCached(edit);
		}
	}

	/**
	 * The booklet comes from the page, or from the surface's page when page is null. Its isBook
	 * flag selects which outline tree gets the item selected.
	 */
	protected void manageOutlineEditor() {
		Booklet booklet = (page == null) ? 
				surface.getPage().getBooklet() : page.getBooklet();
		OutlineEditorTreeModel outlineView = editor.getViewManager().
		getOutlineView(booklet);
		if (outlineView != null) {
			outlineView.add(pageItem);
			editor.getOutlineEditorTree(booklet.isBook()).select(pageItem);
		}
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return page;
	}

}

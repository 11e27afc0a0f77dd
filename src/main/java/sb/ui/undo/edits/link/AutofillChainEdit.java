/*
 * Fills a text item's link chain across the following pages. It places copies of the item on every
 * page, or only on even or odd page numbers, until the requested count is reached, and then links
 * them in order. doEdit builds the chain map and the list of inserted pages that undo later walks;
 * redo clears the map and runs doEdit again with fresh copies. Where no page of the same type
 * exists at a page number, blank content pages are inserted and remembered for removal. Both
 * directions finish by re-rendering the surface that shows the item.
 */
package sb.ui.undo.edits.link;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.ui.undo.edits.SBAbstractEdit;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

public class AutofillChainEdit extends SBAbstractEdit {

	/**
	 * Selectors for pageType: only even page numbers, only odd ones, or every following page.
	 */
	public static final int FILL_EVEN=0;
	public static final int FILL_ODD=1;
	public static final int FILL_ALL=2;
	
	protected Editor editor;
	protected TextThingy target;
	protected int pageCount;
	protected int pageType;
	/**
	 * Insertion order is link order, head first. The value is TRUE for copies whose placement went
	 * through page insertion, and undo removes the page of each such copy.
	 */
	protected Map<TextThingy, Boolean> chain=new LinkedHashMap<TextThingy, Boolean>(0);
	protected List<Page> pagesToRemove=new ArrayList<Page>(0);
	
	/**
	 * The newest page inserted during this fill, so successive inserted pages follow one another
	 * in order.
	 */
	protected Page lastInsertedPage;
	protected TextThingy lastAdded;
	/**
	 * Whether making the content page count even added a page, which undo then removes.
	 */
	protected boolean isAutoinsertedPage;
	
	public AutofillChainEdit(final Editor editor, final TextThingy textbox, final int pageCount, final int pageType) {
		if(textbox == null) 
			throw new IllegalArgumentException("textbox is null");
		this.editor=editor;
		target=textbox;
		this.pageCount=pageCount;
		this.pageType=pageType;
		
		
	}

	public boolean doEdit() {
    	
    	// Text typed in the live textbox is written back to the model item before it is copied and
    	// linked.
    	final Textbox textBox=(Textbox)editor.getSurfaceManager().getRenderedComponent(target);
    	if(textBox != null)
    		textBox.saveTextToThingy();

    		
		TextThingy thingy=target;
		int pageNumber=thingy.getPage().getPageNumber();
		chain.put(thingy, Boolean.FALSE);
		lastAdded=thingy;
		lastInsertedPage=null;
		// i counts placed items, starting at one for the original, and v walks page numbers after
		// the original's page; page numbers of the wrong parity advance only v. For example, an
		// original on page 3 with pageCount 3 and FILL_EVEN places copies on pages 4 and 6 and
		// skips 5.
		for(int i=1, v=pageNumber+1; i<pageCount;v++) {
			if(this.pageType == FILL_EVEN) {
				if(v%2 == 0) {
					
					
			    	int addedPages = addThingyToChain(thingy, v, pageType);
			    	// The error message has already been shown, and false is returned without
			    	// linking or rendering.
			    	if (addedPages == -1)
			    		return false; //if error
			    	++i;
				}
			} else if(this.pageType == FILL_ODD) {
				if(v%2 != 0) {
					
					
			    	int addedPages = addThingyToChain(thingy, v, pageType);
			    	if (addedPages == -1)
			    		return false; //if error
			    	++i;
				}}
			else {
				int addedPages = addThingyToChain(thingy, v, pageType);
				if (addedPages == -1)
		    		return false; //if error
				++i;
			}
		}
    	if(thingy.isContent()) 
			isAutoinsertedPage = thingy.getBook().getContent().makePageCountEven();

        editor.getStatusBar().setNrOfPages(String.valueOf(thingy.getBook().getContent().getPages().size() - 4));
		// Walks the chain in insertion order, making each item the link child of the one before
		// it.
		final Iterator<TextThingy> thingies=chain.keySet().iterator();
		if(thingies.hasNext()) {
			TextThingy parent=thingies.next();
			while(thingies.hasNext()){
				TextThingy child = thingies.next();
				child.setLinkParent(parent);
				parent.setLinkChild(child);
				parent=child;
			}
		}
		
		render(thingy);
		
		// An empty text pane gets the default font attributes while text-edit recording is off.
		if(textBox != null && textBox.getTextPane().getDocument().getLength() == 0) {
    		TextEditsManager.ignoreTextEdits=true;
    		textBox.specifyDefaultFontAtributes();
    		TextEditsManager.ignoreTextEdits=false;
		}
		
		return true;
	}
	
	/**
	 * Copies the item onto the given page number and records the copy in the chain. Returns how
	 * many pages were inserted, or -1 after showing an error message.
	 */
	protected int addThingyToChain(final TextThingy thingy, final int pageNumber, final int type) {
		final TextThingy clone=(TextThingy)thingy.getClone();
		int addedPages = 0;
    	// Each copy gets a new identifier and no stored data.
    	clone.setPrimePageItemCode(IdGen.thingy());
    	clone.setData((byte[])null);
    	
        Page page = getPage(pageNumber, thingy);
        if (page != null) {
            // The copy is put on the page before its idea is compared, and it is taken off again
            // if the ideas differ.
            page.addThingy(clone);
        	if (!isTheSameIdea(thingy, clone)) {
        		page.removeThingy(clone);
            	JOptionPane.showMessageDialog(editor, LocaleBundle.getText("sb.ui.undo.edits.link.AutofillChainEdit.AutofillErrorMsg"));
            	return -1;
        	}
        	
            if(page.isStudyGuidePage()) {
            	chain.put(clone, Boolean.FALSE);
            	lastAdded=clone;
        	} else {
	        	if(thingy.getParentIdea() == null || 
	        			(thingy.getParentIdea() != null && thingy.getParentIdea().equals(clone.getParentIdea()))) {
	    				chain.put(clone, Boolean.FALSE);
	        		lastAdded=clone;
	        	} else {
	        		if(thingy.getParentIdea().getPage().equals(clone.getParentIdea().getPage())) {
	                	JOptionPane.showMessageDialog(editor, LocaleBundle.getText("sb.ui.undo.edits.link.AutofillChainEdit.AutofillErrorMsg"));
	                	return -1;
	        		}
	                boolean isOnNextPage=false;
	        		if(clone.getPage().getPageNumber() > clone.getParentIdea().getPage().getPageNumber()) {
	        			isOnNextPage=true;
	        		}
	        		
	        		page.removeThingy(clone);
	        		page = thingy.getPage();
	        		if(page.isBookPage()) {
	                	Booklet defaultContent = page.getBooklet();
		            	final Page targetPage=new Page(IdGen.page(), PageType.CONTENT_PAGE, pageNumber);
		            	if(lastInsertedPage == null) {
		            		defaultContent.addPageAfter(targetPage, page);
		            	} else {
		            		defaultContent.addPageAfter(targetPage, lastInsertedPage);
		            	}
		            	addedPages++;
		            	lastInsertedPage=targetPage;
		            	pagesToRemove.add(targetPage);
		            	
		            	if(type == FILL_EVEN || type == FILL_ODD) {
		                	Page tp = new Page(IdGen.page(), PageType.CONTENT_PAGE, pageNumber);
		                	defaultContent.addPageAfter(tp, lastInsertedPage);
		                	lastInsertedPage = tp;
		            		if(type == FILL_EVEN && pageNumber%2 == 0) {
		                			targetPage.addThingy(clone);
		                	} else {
		            			tp.addThingy(clone);
		                	}
		                	addedPages++;
		                	pagesToRemove.add(targetPage);
		            	} else { //filling all is the situation
		            	
		            	targetPage.addThingy(clone);
		            	
	        		}}
	                // Removing lastAdded and putting it back moves it behind the clone in the
	                // linked map, so the clone is linked before it. Re-putting an existing key
	                // alone would keep its old position.
	                if(isOnNextPage) {
	        			final Boolean lastAddedValue=chain.get(lastAdded);
	        			chain.remove(lastAdded);
	        			chain.put(clone, Boolean.TRUE);
	        			chain.put(lastAdded, lastAddedValue);
	        		} else {
	        			chain.put(clone, Boolean.TRUE);
	        			lastAdded=clone;
	        		}
	        	}
	        }
    	} else {
    		// No page of the original's type has this number. Two content pages, numbered
    		// pageNumber and pageNumber plus one, are added after the last content page and
    		// recorded for undo, and the copy goes on the page then found at pageNumber.
    		page = thingy.getPage();
    		Booklet booklet = page.getBooklet();
        	Page targetPage=new Page(IdGen.page(), PageType.CONTENT_PAGE, pageNumber);
        	Page tp = new Page(IdGen.page(), PageType.CONTENT_PAGE, pageNumber+1);
        	Page lastCp = booklet.getLastContentTypePage();
        	booklet.addPageAfter(targetPage, lastCp);
        	booklet.addPageAfter(tp, targetPage);
        	addedPages += 2;
        	pagesToRemove.add(targetPage);
        	pagesToRemove.add(tp);
    		targetPage=getPage(pageNumber, thingy);
    		targetPage.addThingy(clone);
    		
        	chain.put(clone, Boolean.TRUE);
        	lastAdded=clone;
    	}
    	// The copy is added to the outline tree chosen by whether its page is a book page.
    	final boolean inBook=page.isBookPage();
		final OutlineEditorTreeModel model=(OutlineEditorTreeModel)editor.getOutlineEditorTree(inBook).getModel();
		model.add(clone);
		return addedPages;
		
	}
	
	/**
	 * Two items share an idea when both have no parent idea or both have equal ones; one null and
	 * one set counts as different.
	 */
	protected static boolean isTheSameIdea(final TextThingy thingy1, final TextThingy thingy2) {
		if(thingy1.getParentIdea() == null) {
			return (thingy2.getParentIdea() == null);
    	}else {
    		return (thingy2.getParentIdea() == null ? false : thingy1.getParentIdea().equals(thingy2.getParentIdea()));
    	}
    	
	}
	
	/**
	 * Returns the content-type page with that number only when its type matches the original
	 * page's type; otherwise returns null.
	 */
	protected static Page getPage(int pageNumber, TextThingy originalItem) {
		final Page bookletPage = originalItem.getPage().getBooklet().getContentTypePage(pageNumber);
		return (bookletPage != null && bookletPage.getPageType().equals(originalItem.getPage().getPageType())) ? bookletPage : null;
	}
	public void redo()
			throws CannotRedoException {
		// The old copies are dropped so that doEdit rebuilds the chain with new copies.
		chain.clear();
		doEdit();
		super.redo();	
	}

	public void undo()
			throws CannotUndoException {
		Iterator<TextThingy> thingies=chain.keySet().iterator();
		// doEdit puts the original first, so the first key is the chain head.
		TextThingy chainHead = thingies.next();
		Booklet booklet=chainHead.getBooklet();
		// The page added to even out the count is removed before the chain's pages.
		if(isAutoinsertedPage) {
			booklet.removePage(booklet.getLastContentTypePage());
		}
		
		final OutlineEditorTreeModel model = editor.getViewManager().getOutlineView(chainHead.getBooklet());
		final Selnovik book=chainHead.getBook();
		// The head stays on its page and keeps its own parent link; only its link to the first
		// copy is cut.
		chainHead.setLinkChild(null);
		while(thingies.hasNext()) {
			// Each copy is unlinked, taken off its page and dropped from the outline view when one
			// exists.
			final TextThingy thingy=thingies.next();
			thingy.setLinkChild(null);
			thingy.setLinkParent(null);
			final Page page=thingy.getPage();
			page.removeThingy(thingy);
			final boolean inserted=chain.get(thingy);
			
			if(inserted) {
				booklet.removePage(thingy.getPage());				
			}
			if(model != null) {
				model.delete(thingy);
			}
		}

		for(Page page : pagesToRemove) {
			booklet.removePage(page);
		}
		editor.getEditorUndoManager().getActiveManager().clearCache();
		// The content page count is evened again after the removals, and the study guide's or
		// content's text items are then updated to match.
		if(chainHead.isContent()) {
			book.getContent().makePageCountEven();
		}
		if(booklet.isStudyGuide()){
			booklet.getSelnoVik().getTextItemHandler().updateStudyguideTextItems(true);
		} else {
			booklet.getSelnoVik().getTextItemHandler().updateContentTextItems(true);
		}
		editor.getStatusBar().setNrOfPages(String.valueOf(booklet.getPages().size() - 4));
		render(chainHead);
	
		super.undo();
	}

	
	/**
	 * Renders the surface that shows the chain's page: the book or study guide table top, the study
	 * guide page, or the pattern view.
	 */
	private void render(TextThingy thingy) {
		if(thingy.isContent()) {
			if(editor.isLayoutView()) {
				TableTopSurface surface = editor.getSurfaceManager().getBookTableTopSurface();
				// Full-screen mode has its own surface, which is rendered instead.
				if (editor.isFullScreen())
					surface = editor.getSurfaceManager().getBookTableTopSurfaceFS();
				editor.getPagesHandler().turn(thingy.getPage());
				editor.getRenderer().render(thingy.getBook().getContent(), editor.getContentState(thingy.getBook()), 
						surface);
			}
			else {
				editor.getPatternViewPanel().render();
			} 
		} else if(thingy.isStudyGuide()) {
			if(editor.getSurfaceManager().isSGDoubleSided()) {
				TableTopSurface surface = editor.getSurfaceManager().getSgTableTopSurface();
				if (editor.isFullScreen())
					surface = editor.getSurfaceManager().getSgTableTopSurfaceFS();
				editor.getPagesHandler().turn(thingy.getPage());
				editor.getRenderer().render(thingy.getBook().getStudyGuide(), editor.getStudyGuideState(thingy.getBook()), 
						surface);
			}
			else { 
				StudyGuideSurface surface = editor.getSurfaceManager().getStudyGuideSurface();
				if (editor.isFullScreen())
					surface = editor.getSurfaceManager().getStudyGuideSurfaceFS();
				editor.getRenderer().renderPage(thingy.getPage(), surface);
			}
		}
	}

    public String getPresentationName() {
    	super.getPresentationName();
    	// The buffer is reused, so it is emptied before the item's name is formatted into it.
    	buffer.delete(0, buffer.length());
    	nameParams[0]=target.getName();
    	nameFormatter.format(nameParams, buffer, position);
		return (buffer.toString());
    }

	protected void initPresentation() {
		// Builds the formatter once from the localized pattern, with one argument slot for the
		// item's name.
		super.initPresentation();
    	if(nameFormatter == null) {
    		nameFormatter=new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.link.AutofillChainEdit.PresentName"));
         	nameParams=new Object[1];
    	}
	}  
    
}

package sb.ui.textbox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.List;

import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.ChainEditorPane;
import sb.editor.comp.LinkedPanel;
import sb.editor.comp.ThingyComponentImpl;
import sb.model.LineStyle;
import sb.model.Page;
import sb.model.PageNumbering;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.text.view.Chain;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.InsertPageNumEdit;
import sb.ui.undo.edits.link.LinkUnlinkTextboxEdit;
import sb.util.FontConverter;
import sb.util.PageNumber;
import sb.util.PageNumberType;
import sb.util.SBDocument;
import sb.util.SBEditorKit;

/**
 * The text box the user types in. Its own text pane sits in a scroll pane inside the border; a
 * linked box shows its section of the chain's shared pane instead: the active box of a chain
 * holds that pane, the others paint their section of it over a linked panel.
 */
public class Textbox extends ThingyComponentImpl {

	/** Font of new text when the book has none. */
	public static final SimpleAttributeSet defaultFontAttrs = new SimpleAttributeSet();

	/** Set while the link tool waits for the box to link to. */
	public static boolean linkFlag;

	/** Box and thingy the link tool links from. */
	private static Textbox temptextbox;

	private static TextThingy tempTextThingy;

	/** Repaints the boxes of a chain, or a box, when their pane changes size (overflow marks). */
	public static final ComponentListener scrollMarksListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			// A resize of a chain's shared pane moves every section, so the whole chain is
			// updated; a box's own pane only needs the page around it repainted to redraw the
			// overflow marks.
			Component c = e.getComponent();
			if (c instanceof ChainEditorPane) {
				if (((ChainEditorPane) c).getChain() != null) {
					((ChainEditorPane) c).getChain().updateChain();
				}
			} else if (c instanceof TextboxEditorPane && ((TextboxEditorPane) c).getTextbox().getParent() != null) {
				((TextboxEditorPane) c).getTextbox().getParent().repaint();
			}
		}
	};

	/** Pixels scrolled by one step over a scroll mark. */
	private static final int SCROLL_STEP = 12;

	static {
		// A 12 point font, converted to the size Java needs.
		StyleConstants.setFontFamily(defaultFontAttrs, "Times New Roman");
		StyleConstants.setFontSize(defaultFontAttrs, FontConverter.getJavaSizeForRealSize(12));
	}

	private final TextboxEditorPane textPane;

	private final TextboxScrollPane scroll;

	private LinkedPanel linkedPanel;

	private Chain chain;

	private int order;

	private boolean active;

	private boolean editable = true;

	/** selected for typing in rather than as an object */
	private boolean editState;

	public Textbox(Editor editor) {
		this(editor, null, true);
	}

	public Textbox(Editor editor, TextThingy thingy, boolean scalable) {
		super(editor, thingy);
		setOpaque(false);
		textPane = new TextboxEditorPane(editor, this);
		textPane.setEditorKit(new SBEditorKit(scalable));
		// Hooked up only after setEditorKit, which gives the pane a new default document;
		// listeners added earlier would stay on the old one.
		listenToDocument();
		textPane.addComponentListener(scrollMarksListener);

		scroll = new TextboxScrollPane(this);
		scroll.setBorder(null);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		// No scroll bars: an overflowing box is scrolled with the scroll marks instead
		// (scrollForMousePress).
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		ScrollPaneMouseListener spl = new ScrollPaneMouseListener();
		scroll.addMouseListener(spl);
		scroll.addMouseMotionListener(spl);
		add(scroll);
	}

	/**
	 * Hooks the editor's undo and text item handling onto the own pane's current document.
	 */
	private void listenToDocument() {
		// Without an editor, no undo or text item listeners are added.
		if (editor != null) {
			textPane.getDocument().addUndoableEditListener(editor.getTextEditsManager());
			((SBDocument) textPane.getDocument()).addSBDocumentListener(editor.getTextboxDocumentHandler());
		}
	}

	/* static link tool state */

	public static Textbox getTemptextbox() {
		return temptextbox;
	}

	public static void setTemptextbox(Textbox textbox) {
		temptextbox = textbox;
	}

	public static TextThingy getTempTextThingy() {
		return tempTextThingy;
	}

	public static void setTempTextThingy(TextThingy thingy) {
		tempTextThingy = thingy;
	}

	/* model */

	public TextThingy getTextThingy() {
		return (TextThingy) getThingy();
	}

	public void setThingy(TextThingy thingy) {
		setPageItem(thingy);
	}

	public boolean isRepeating() {
		return getThingy().isRepeating();
	}

	/**
	 * Loads the text from the model: the chain top's text into the chain's pane for a linked box,
	 * the thingy's own text otherwise.
	 */
	public void refreshText() {
		if (getTextThingy() == null) {
			return;
		}
		// A linked box loads the whole chain text from the chain's top; init then splits it into
		// sections, so this box's own layout is skipped.
		if (chain != null) {
			chain.getEditorPane().setText(getTextThingy().getChainTop().getDataAsString());
			chain.init();
			return;
		}
		String data = getTextThingy().getDataAsString();
		// An empty text gets a fresh document rather than setText; the new document needs the
		// listeners again.
		if (data == null || data.length() == 0) {
			textPane.setDocument(textPane.getEditorKit().createDefaultDocument());
			listenToDocument();
		} else {
			textPane.setText(data);
		}
		layoutTextpane();
	}

	/**
	 * Writes the text back to the model; a chain's text is kept by its top thingy.
	 */
	public void saveTextToThingy() {
		if (getTextThingy() == null) {
			return;
		}
		BaseTextboxEditorPane pane = getTextPane();
		// An empty document is saved as "", not as the kit's markup for an empty text.
		String text = pane.getDocument().getLength() == 0 ? "" : pane.getText();
		if (chain != null) {
			// Every box of a chain writes to the top's thingy, so all of them save the same text.
			getTextThingy().getChainTop().setData(text);
		} else {
			getTextThingy().setData(text);
		}
	}

	/**
	 * Brings the copies of a repeating box on the opposing page up to date.
	 */
	public void updateRepeating() {
		if (getThingy() != null && getThingy().isRepeating()) {
			BaseTextboxEditorPane.refreshRepeatedTextBox(this);
		}
	}

	/* the pane */

	/**
	 * The pane holding this box's text: the chain's pane when linked.
	 */
	public BaseTextboxEditorPane getTextPane() {
		// While linked, all text operations below go to the shared pane, never to the box's own
		// pane.
		return chain != null ? chain.getEditorPane() : textPane;
	}

	public TextboxScrollPane getScroll() {
		return scroll;
	}

	public SBDocument getDocument() {
		return (SBDocument) getTextPane().getDocument();
	}

	public SBEditorKit getEditorKit() {
		return (SBEditorKit) getTextPane().getEditorKit();
	}

	public String getText() {
		return getTextPane().getText();
	}

	public void setText(String text) {
		getTextPane().setText(text);
		layoutTextpane();
	}

	/**
	 * Inserts styled text, given as the kit's markup, at the caret.
	 */
	public void insertMarkup(String markup) {
		try {
			getEditorKit().read(new StringReader(markup), getDocument(), getCaretPosition());
		} catch (Exception e) {
			throw new UIException(e);
		}
		layoutTextpane();
	}

	/**
	 * The plain text, without markup.
	 */
	public String getDocumentText() {
		return getDocument().getText();
	}

	public int getCaretPosition() {
		return getTextPane().getCaretPosition();
	}

	public void setCaretPosition(int position) {
		getTextPane().setCaretPosition(position);
	}

	public int getSelectionStart() {
		return getTextPane().getSelectionStart();
	}

	public int getSelectionEnd() {
		return getTextPane().getSelectionEnd();
	}

	public void setSelectionStart(int start) {
		getTextPane().setSelectionStart(start);
	}

	public void setSelectionEnd(int end) {
		getTextPane().setSelectionEnd(end);
	}

	public String getSelectedText() {
		return getTextPane().getSelectedText();
	}

	public void replaceSelection(String content) {
		getTextPane().replaceSelection(content);
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Only the box's own pane is set; the chain's shared pane is left as it is.
		textPane.setEditable(editable);
	}

	@Override
	public void requestFocus() {
		getTextPane().requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return getTextPane().requestFocusInWindow();
	}

	/**
	 * Whether the text contains keywords or web links.
	 */
	public boolean hasTextItems() {
		SBDocument doc = getDocument();
		return doc.countTextItemsInSelection(0, doc.getLength()) > 0;
	}

	/* fonts */

	/**
	 * The book's font, or the default font when no book is open or the book has none.
	 */
	private AttributeSet getBookFontAttributes() {
		Selnovik book = editor == null ? null : editor.getActiveBook();
		if (book != null && book.getFont() != null) {
			return book.getFont().getFontAttributeSet();
		}
		return defaultFontAttrs;
	}

	/**
	 * Gives an empty text the book's font, so typed text takes it.
	 */
	public void specifyDefaultFontAtributes() {
		AttributeSet attrs = getBookFontAttributes();
		getDocument().setDefaultFontAttributes(attrs);
		// The input attributes are set too, so the next typed characters take the font even before
		// the caret moves.
		getEditorKit().getInputAttributes().addAttributes(attrs);
	}

	/**
	 * Prepares a newly drawn box for typing: book font, toolbar showing it, focus in the text.
	 */
	public void makeUpAttrs() {
		// Only an empty text gets the book font; existing text keeps its own fonts.
		if (getDocument().getLength() == 0) {
			specifyDefaultFontAtributes();
		}
		if (editor != null) {
			editor.getFormattingToolBar().setCharacterAttributes(getEditorKit().getInputAttributes());
		}
		getTextPane().requestFocusInWindow();
	}

	/* line style and layout */

	@Override
	public void setLineStyle(LineStyle lineStyle) {
		setLineStyle(lineStyle, false);
	}

	/**
	 * Sets the line style and fits the text area inside the new border.
	 *
	 * @param reload also reload the text from the model afterwards
	 */
	public void setLineStyle(LineStyle lineStyle, boolean reload) {
		// Order matters: the border changes first, the text area is fitted inside it, and only
		// then are the chain sections measured and the text reloaded.
		super.setLineStyle(lineStyle);
		layoutTextpane();
		if (chain != null) {
			chain.init();
		}
		if (reload) {
			refreshText();
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		layoutTextpane();
	}

	/**
	 * Puts the scroll pane over the area inside the border.
	 */
	public void layoutTextpane() {
		// scroll is still null if the superclass constructor calls setBounds, and there is no
		// border to fit into without a page item.
		if (scroll == null || getPageItem() == null) {
			return;
		}
		scroll.setBounds(getBorder().getInnerRectangle());
		// validate lays out at once, so the sizes read by isOverflow are current.
		scroll.revalidate();
		scroll.validate();
	}

	/**
	 * Re-lays out the text after a resize, so the overflow marks are up to date.
	 */
	public void processShowScrollBars() {
		layoutTextpane();
		if (getParent() != null) {
			getParent().repaint();
		}
	}

	/**
	 * Whether the text is longer than the box shows; in a chain only the last box can overflow.
	 */
	public boolean isOverflow() {
		int shown = getBorder().getInnerRectangle().height;
		if (chain != null) {
			// The other boxes of a chain pass their surplus text on to the next section.
			if (order != chain.getSize() - 1) {
				return false;
			}
			// the text's own height: the pane's preferred size also keeps room for the active box
			ChainEditorPane pane = chain.getEditorPane();
			// With offset 300 and a shown height of 200, a 520 pixel text overflows, because 520 >
			// 500.
			return pane.getUI().getPreferredSize(pane).height > getSectionOffset() + shown;
		}
		return textPane.getPreferredSize().height > shown;
	}

	/**
	 * @param p a point on the surface
	 * @return 1 over the upper scroll mark, 2 over the lower one, else 0
	 */
	public int checkMousePressForScrollMark(Point p) {
		// Marks exist only when the text overflows and the box is on a Swing surface.
		if (!isOverflow() || !(getSurface() instanceof SwingSurface)) {
			return 0;
		}
		return ((SwingSurface) getSurface()).getBorderManager().getScrollMark(getPageItem(), p);
	}

	/**
	 * Scrolls the text one step up (1) or down (2).
	 */
	public void scrollForMousePress(int direction) {
		// Boxes of a chain are not scrolled; 0 means no mark was hit.
		if (direction <= 0 || chain != null) {
			return;
		}
		JViewport vp = scroll.getViewport();
		Point pos = vp.getViewPosition();
		// With a 400 pixel text in a 250 pixel view, max is 150: a step down from y 145 stops at
		// 150, a step up from y 5 stops at 0.
		int max = Math.max(0, textPane.getPreferredSize().height - vp.getExtentSize().height);
		pos.y = direction == 1 ? Math.max(0, pos.y - SCROLL_STEP) : Math.min(max, pos.y + SCROLL_STEP);
		vp.setViewPosition(pos);
		repaint();
	}

	/* chains */

	public Chain getChain() {
		return chain;
	}

	/**
	 * Joins or leaves a chain; a linked box shows a linked panel until it becomes active.
	 */
	public void setChain(Chain chain) {
		// made while the own pane is still the text pane: the panel takes its transfer handler
		if (chain != null && linkedPanel == null) {
			linkedPanel = new LinkedPanel(this);
			linkedPanel.setOpaque(false);
		}
		this.chain = chain;
		// Joining or leaving always makes the box inactive; only setActive gives it the shared
		// pane.
		this.active = false;
		// Leaving (null) keeps the current view; clearLinksInfo puts the own pane back.
		if (chain != null) {
			scroll.getViewport().setView(linkedPanel);
		}
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEditState() {
		return editState;
	}

	public void setEditState(boolean editState) {
		this.editState = editState;
	}

	/**
	 * The active box of a chain holds the chain's pane, scrolled to its own section.
	 */
	public void setActive(boolean active) {
		// Without a chain only the flag changes; the same state again needs no change of view.
		if (chain == null || this.active == active) {
			this.active = active;
			return;
		}
		this.active = active;
		ChainEditorPane pane = chain.getEditorPane();
		if (active) {
			// taken from the box typed in, the pane takes the focus along
			boolean focused = pane.isFocusOwner();
			// The other boxes give the shared pane back first, since a component can show in only
			// one viewport.
			chain.deactivateAllExcluding(this);
			pane.setVisibleSection(order);
			scroll.getViewport().setView(pane);
			pane.setSize(1000, 1000);
			// Scrolled to this box's section, so the box shows its own part of the chain text.
			scroll.getViewport().setViewPosition(new Point(0, getSectionOffset()));
			if (focused) {
				pane.requestFocusInWindow();
			}
		} else {
			scroll.getViewport().setView(linkedPanel);
		}
		repaint();
	}

	/**
	 * Pixel offset of this box's section in the chain's pane.
	 */
	public int getSectionOffset() {
		// Needs a chain, and expects the first child of the pane's root view to be a
		// LinkedBlockView.
		ChainEditorPane pane = chain.getEditorPane();
		LinkedBlockView view = (LinkedBlockView) pane.getUI().getRootView(pane).getView(0);
		// The section start is in unzoomed units: a start of 150 at zoom 1.5 gives 225 pixels.
		return Math.round(view.getSectionStart(order) * (float) view.getZoom());
	}

	public boolean isLinked() {
		return getTextThingy().isLinked();
	}

	public boolean hasNextLink() {
		return getTextThingy() != null && getTextThingy().getLinkChild() != null;
	}

	/**
	 * Whether this box may follow the given one in a chain: only an empty box, as the chain's
	 * text is the top box's and the link cursor shows.
	 */
	public boolean canBeChild(Textbox parent) {
		// A box can never be linked after itself.
		return parent != null && parent != this && textPane.isEmpty()
				&& getTextThingy().canBeChild(parent.getTextThingy());
	}

	/**
	 * Links this box after the given one (the link tool's second click) and rebuilds the chain.
	 */
	public void link(Textbox parent) {
		// The link tool state is cleared first, even when the link is refused.
		linkFlag = false;
		setTemptextbox(null);
		setTempTextThingy(null);
		if (!canBeChild(parent)) {
			return;
		}
		// The parent's current text is written to the model (to its chain top when linked) before
		// the chain is rebuilt from it.
		parent.saveTextToThingy();
		TextThingy top = parent.getTextThingy();
		TextThingy child = getTextThingy();
		UndoableEdit edit = new LinkUnlinkTextboxEdit(editor, new TextThingy[] { top, child }, true);
		top.setLinkChild(child);
		child.setLinkParent(top);
		// The parent's surface is used, and this box's only when the parent has none.
		Surface surface = parent.getSurface() != null ? parent.getSurface() : getSurface();
		surface.getSurfaceLinkManager().buildChain(parent);
		BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
		// With no active undo manager the link is made but not recorded.
		if (manager != null) {
			manager.addEdit(edit);
		}
		editor.getSelectionProcessor().configureLinking();
		editor.repaint();
	}

	/**
	 * Takes this box out of its chain (the unlink action), as one undoable step.
	 */
	public void unlink() {
		// Saved first, so the text stays with the chain's top after the cut.
		saveTextToThingy();
		CompoundEdit edit = Chain.unlinkTextbox(editor, getTextThingy());
		if (edit != null) {
			// Closed so the whole unlink undoes as one step.
			edit.end();
			BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
			if (manager != null) {
				manager.addEdit(edit);
			}
		}
		editor.getSelectionProcessor().configureLinking();
		editor.repaint();
	}

	/**
	 * Cuts every link from this box to the chain's end. The text stays with the chain's top; the
	 * boxes cut off show their own (empty) text again.
	 *
	 * @param undoable record the edits on the undo stack, else in the undo manager's cache
	 */
	public void unlink(boolean undoable) {
		saveTextToThingy();
		// With no editor or no active manager, the links are cut without being recorded.
		BookUndoManager manager = editor == null ? null : editor.getEditorUndoManager().getActiveManager();
		TextThingy current = getTextThingy();
		// Each link to the chain's end gets its own edit, recorded before that link is cut.
		while (current.getLinkChild() != null) {
			TextThingy child = current.getLinkChild();
			UndoableEdit edit = new LinkUnlinkTextboxEdit(editor, new TextThingy[] { current, child }, false);
			if (manager != null) {
				if (undoable) {
					manager.addEdit(edit);
				} else {
					manager.addCached(edit);
				}
			}
			current.setLinkChild(null);
			child.setLinkParent(null);
			current = child;
		}
		if (chain != null) {
			chain.removeTail(order);
		}
		repaint();
	}

	/**
	 * Forgets the chain this box showed, putting its own pane back.
	 */
	public void clearLinksInfo() {
		if (chain == null) {
			return;
		}
		chain = null;
		active = false;
		// The box leaves the chain completely: order goes back to 0 and its own pane is shown
		// again.
		order = 0;
		scroll.getViewport().setView(textPane);
		scroll.getViewport().revalidate();
	}

	/**
	 * A click on the linked panel of an inactive box: it becomes active and the caret goes to the
	 * clicked place.
	 */
	public void editorClicked(MouseEvent e) {
		if (chain == null) {
			return;
		}
		setActive(true);
		ChainEditorPane pane = chain.getEditorPane();
		// The click is in the box's coordinates; adding the section offset gives the point in the
		// shared pane (y 40 at offset 300 is y 340).
		Point p = new Point(e.getX(), e.getY() + getSectionOffset());
		pane.setCaretPosition(pane.viewToModel2D(p));
		pane.requestFocusInWindow();
	}

	/* page numbers */

	/**
	 * The number of the page the box shows on, in the given style.
	 */
	public static String getPageNumber(PageNumberType type, TextThingy thingy, Surface surface) {
		// The surface's page comes first, the thingy's page otherwise; "#" when neither has one.
		Page page = (surface != null && surface.getPage() != null) ? surface.getPage() : thingy.getPage();
		if (page == null) {
			return "#";
		}
		return String.valueOf(PageNumbering.getPageNumberByType(page.getPageType(), page.getPageNumber(), type));
	}

	/**
	 * Rewrites the page numbers in the text for the page the box shows on.
	 */
	public void processPageNumber() {
		SBDocument doc = getDocument();
		// Only a text that holds page numbers is rewritten.
		if (getTextThingy() != null && doc.hasPageNumber(0, doc.getLength())) {
			doc.updatePageNumbers(getTextThingy(), getSurface());
		}
	}

	/**
	 * Inserts a page number at the caret.
	 *
	 * @return the edit undoing it, or null when no number can go there
	 */
	public UndoableEdit insertPageNumber() {
		SBDocument doc = getDocument();
		int pos = getCaretPosition();
		if (!doc.checkTextItemForInsert(pos)) {
			return null;
		}
		// A copy, so the number takes the current font while the kit's input attributes never get
		// the page number attribute.
		MutableAttributeSet attrs = new SimpleAttributeSet(getEditorKit().getInputAttributes());
		PageNumberType type = PageNumberType.arabic;
		attrs.addAttribute(SBDocument.SBPGNM, new PageNumber(type, System.currentTimeMillis()));
		try {
			doc.insertString(pos, getPageNumber(type, getTextThingy(), getSurface()), attrs);
		} catch (BadLocationException e) {
			throw new UIException(e);
		}
		// Saved and copied to the repeated boxes before the undo edit is made.
		saveTextToThingy();
		updateRepeating();
		return new InsertPageNumEdit(editor, getTextThingy(), pos);
	}

	/**
	 * Removes the page number at the given place.
	 */
	public void deletePageNumber(int pos) {
		SBDocument doc = getDocument();
		Element elem = doc.getPageNumberingElement(pos);
		if (elem == null) {
			return;
		}
		try {
			// The end is kept within the document, since an element's end offset can lie one past
			// its length.
			int end = Math.min(elem.getEndOffset(), doc.getLength());
			doc.remove(elem.getStartOffset(), end - elem.getStartOffset());
		} catch (BadLocationException e) {
			throw new UIException(e);
		}
		saveTextToThingy();
	}

	/* keywords and web links */

	public void markWeblink(String text, int offset) {
		getDocument().markWeblink(offset, text.length());
	}

	/**
	 * Turns the keyword or web link at the given place back into plain text.
	 */
	public void unmarkTextItem(String text, int offset) {
		SBDocument doc = getDocument();
		int start = offset;
		int end = Math.min(offset + text.length(), doc.getLength());
		// An offset inside a keyword or web link unmarks the whole item, not just the given text.
		if (doc.isInsideTextItem(offset)) {
			int[] bounds = doc.getTextItemBounds(offset);
			start = bounds[0];
			end = bounds[1];
		}
		List<Element> items = doc.getTextItemsInSelection(start, end - start);
		for (Element item : items) {
			// The copy drops the item's attributes, color and underline; replacing the attributes
			// (true) makes sure the removed ones are gone from the text.
			MutableAttributeSet attrs = new SimpleAttributeSet(item.getAttributes().copyAttributes());
			attrs.removeAttribute(SBDocument.SBKW);
			attrs.removeAttribute(SBDocument.SBWL);
			attrs.removeAttribute(SBDocument.ID);
			attrs.removeAttribute(StyleConstants.Foreground);
			StyleConstants.setUnderline(attrs, false);
			// Each item is changed only where it lies within the range.
			int s = Math.max(start, item.getStartOffset());
			int e = Math.min(end, item.getEndOffset());
			doc.setCharacterAttributes(s, e - s, attrs, true);
		}
	}

	/* painting */

	/**
	 * An inactive linked box paints its section of the chain's pane.
	 */
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (chain == null || active) {
			return;
		}
		ChainEditorPane pane = chain.getEditorPane();
		Rectangle inner = getBorder().getInnerRectangle();
		// Drawn clipped to the area inside the border, shifted up so this box's section starts at
		// its top.
		Graphics g2 = g.create(inner.x, inner.y, inner.width, inner.height);
		g2.translate(0, -getSectionOffset());
		int visible = pane.getVisibleSection();
		// The shared pane's visible section is switched for this paint and restored afterwards,
		// since the active box shows another section.
		pane.setVisibleSection(order);
		pane.paint(g2);
		pane.setVisibleSection(visible);
		g2.dispose();
	}
}

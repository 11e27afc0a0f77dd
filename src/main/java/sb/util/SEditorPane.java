/*
 * Extends a Swing editor pane with text statistics, zoom-aware repainting, font scaling and key
 * handling for the application's document types. The count methods read the document's current
 * text into cached fields, and the getters return those values until the next count; countAll
 * refreshes them together. setText, processKeyBinding and the Shift+Enter listener treat
 * SBDocument and XMLStyledDocument specially and otherwise fall back to plain JEditorPane
 * behaviour. replaceSelection can swap the input font family through FontListManager before the
 * text is inserted.
 */
package sb.util;

import java.awt.ComponentOrientation;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Reader;
import java.io.StringReader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.Utilities;

import sb.biz.font.FontListManager;
import sb.kit.XMLStyledDocument;
import sb.ui.text.view.LinkedBlockView;
import sb.util.bundle.LocaleBundle;

/**
 * EditorPane extended functionality.
 */
public class SEditorPane extends JEditorPane {

	/**
	 * Declare the characters which mark the word breaks.
	 */
	public static final char[] BREAK_CHARS = { ' ', '\n', '\t', ',', '.', ';', ':', '\"', '\'', '-' };

	/**
	 * Cached results of the count methods: each getter returns zero until its count method has
	 * run, and then the value from the last run.
	 */
	private int wordCount;
	private int lineCount;
	private int charCount;

	private int spaceCount;
	private int charCountWithoutSpaces;

	/**
	 * Magnification factor that only repaint reads here; 1.0 means no magnification.
	 */
	private double zoom = 1.0d;

	/**
	 * Set by Ctrl+H in processKeyBinding and cleared when the following typed backspace is
	 * consumed.
	 */
	private boolean replaceInvoked;

	/**
	 * Shift+Enter inserts a line break into an XML styled document.
	 */
	protected static final KeyAdapter lineBreakListener = new KeyAdapter() {
		// A single static listener is shared by every instance, so it takes the pane from the
		// event source and not from a field.
		public void keyTyped(KeyEvent e) {
			if (e.getSource() instanceof SEditorPane) {
				JTextComponent pane = (JTextComponent) e.getSource();
				if (e.isShiftDown() && e.getKeyChar() == '\n') {

					if (pane.getDocument() instanceof XMLStyledDocument) {
						XMLStyledDocument doc = (XMLStyledDocument) pane.getDocument();
						try {
							doc.insertLineBreak(pane.getCaretPosition());
							// Moves the caret to the position it already reports once the break
							// has been inserted.
							pane.setCaretPosition(pane.getCaretPosition());
						} catch (BadLocationException ex) {
							ExceptionHandler.handle(ex);
						}
					}
				}
			}
		}
	};
	
	public SEditorPane() {
		// With a null locale the constructor skips localize, so the pane starts empty with default
		// orientation.
		this(null, null);
	}

	public SEditorPane(Locale local, String id) {
		if (local != null) {
			localize(local, id);
		}
		addKeyListener(lineBreakListener);
	}
	
	/**
	 * When id is given, the pane text is loaded from the locale bundle, and the component
	 * orientation always follows the locale, for example right-to-left for a right-to-left
	 * language.
	 */
	public void localize(Locale local, String id) {
		if (id != null) {
			String initialText = LocaleBundle.loadText(id);
			this.setText(initialText);
		}
		ComponentOrientation ce = ComponentOrientation.getOrientation(local);
		setComponentOrientation(ce);		
	}

	/**
	 * Counts the overall values. After editing, you may call this method, for updating all values.
	 */
	public void countAll() {
		// The counts run in sequence and each updates its own field; countParagraphs keeps no
		// field, so its result is dropped here.
		countChars();
		countWords();
		countLines();
		countParagraphs();
	}

	/**
	 * Returns the Word Count of this EditorPane.
	 *
	 * @return wordCount
	 */
	public int getWordCount() {
		return this.wordCount;
	}

	/**
	 * Returns the Line Count of this EditorPane.
	 *
	 * @return lineCount
	 */
	public int getLineCount() {
		return this.lineCount;
	}

	public int getSpaceCount() {
		return spaceCount;
	}

	/**
	 * Returns the Character Count of this EditorPane.
	 */
	public int getCharCount() {
		return this.charCount;
	}

	public int getCharCountwithoutSpaces() {
		return charCountWithoutSpaces;
	}

	/**
	 * Count all characters except newlines, including the spaces.
	 */
	public int countChars() {
		// All counters are reset up front, so a failed read leaves zero rather than stale values.
		this.charCount = 0;
		this.spaceCount = 0;
		this.charCountWithoutSpaces = 0;

		try {
			int len = getDocument().getLength();

			// On an empty document all counts stay at zero.
			if (len == 0)
				return 0;

			// The whole text is copied once and then scanned one character at a time.
			CharacterIterator sci = new StringCharacterIterator(getDocument().getText(0, len));

			char ch = sci.current();

			while (ch != CharacterIterator.DONE) {

				// Newlines are skipped entirely, while every other whitespace such as a space or
				// tab counts both as a character and as a space. Example: "a b\n" gives charCount
				// 3, spaceCount 1 and charCountWithoutSpaces 2.
				if (ch != '\n') {
					if (Character.isWhitespace(ch))
						this.spaceCount++;

					this.charCount++;
				}

				ch = sci.next();
			}

			this.charCountWithoutSpaces = this.charCount - this.spaceCount;

		} catch (Exception ex) {
			// On a read failure the characters counted so far are returned, and
			// charCountWithoutSpaces stays at zero.
			return this.charCount;
		}

		return this.charCount;

	}

	/**
	 * Count number of words in a given EditorPane. Wordbreaks see SEditorPane.BREAK_CHARS.
	 */
	public int countWords() {
		int len = getDocument().getLength();

		try {
			String text = getDocument().getText(0, len);
			// Delegates to the static getWordCount, which splits on BREAK_CHARS rather than on
			// Character.isWhitespace.
			this.wordCount = getWordCount(text);
			return this.wordCount;

		} catch (BadLocationException ex) {
			ExceptionHandler.handle(ex);
		}

		return 0;
	}

	/**
	 * @return number of text lines in the EditorPane
	 */
	public int countLines() {
		// Counts visual rows as laid out by the view, so a wrapped paragraph counts as several
		// lines.
		int len = getDocument().getLength();
		this.lineCount = 0;

		try {

			int offset = 0;
			while (offset < len) {
				int end = Utilities.getRowEnd(this, offset);
				// getRowEnd reports -1 when the offset has no laid-out view, for example before
				// the pane is displayed, and counting then stops.
				if (end < 0)
					break;

				this.lineCount++;

				// The step goes one past the row end and is capped at the document length so the
				// loop ends on the last row.
				end = Math.min(end + 1, len);
				offset = end;
			}

		} catch (BadLocationException ex) {
			ExceptionHandler.handle(ex);
		}

		return lineCount;
	}

	/**
	 * Count number of paragraphs. A paragraph ends with a newline.
	 *
	 */
	public int countParagraphs() {
		int len = getDocument().getLength();
		int paraCount = 0;

		int offset = 0;
		// Each paragraph element ends after its newline, so jumping to its end offset lands on the
		// next paragraph. The last element ends beyond the document length, which ends the loop.
		while (offset < len) {
			try {
				Element elem = Utilities.getParagraphElement(this, offset);
				offset = elem.getEndOffset();
				paraCount++;
			} catch (Exception ex) {
				return paraCount;
			}

		}

		return paraCount;
	}

	/**
	 * Linear search over BREAK_CHARS, so a char is a break exactly when it appears in that array.
	 */
	public static boolean isBreakChar(char ch) {
		for (int i = 0; i < BREAK_CHARS.length; i++)
			if (BREAK_CHARS[i] == ch)
				return true;

		return false;
	}

	/**
	 * The text must not be null because trim is called on it. A word is any run of non-break
	 * characters. Example: "  hi, there " skips to 'h', closes "hi" at ',' and "there" at the last
	 * space, giving 2.
	 */
	public static int getWordCount(String text) {
		if (text.trim().length() == 0)
			return 0;

		int wordCount = 0;

		int len = text.length();

		char c;
		String subWord = "";

		int start = 0;
		// Leading break characters are skipped; text made only of them, such as "--", returns 0.
		while (isBreakChar(text.charAt(start)))
			if (++start >= len)
				return 0;

		for (int j = start; j < len; j++) {
			c = text.charAt(j);

			if (isBreakChar(text.charAt(j))) {

				if (subWord.length() > 0) {
					subWord = "";
					wordCount++;
				}
			} else
				subWord += c;
		}

		// Counts a final word that reached the end of the text without a trailing break.
		if (subWord.length() != 0)
			wordCount++;

		return wordCount;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}
	
	/**
	 * For an SBDocument, a fresh document is built from the text through the editor kit. The fixed
	 * section sizes of the old root block view are carried over, because installing a new document
	 * rebuilds the view tree.
	 */
	public void setText(String t) {

		try {
			if (getDocument() instanceof SBDocument) {

				LinkedBlockView bv = (LinkedBlockView) getUI().getRootView(this).getView(0);

				float[] widths = bv.getFixedWidths();
				float[] heights = bv.getFixedHeights();

				Document doc = new SBDocument();

				// A null or empty text returns here, before setDocument, so the current document
				// stays in place.
				if (t == null || t.length() == 0) {
					return;
				}

				Reader r = new StringReader(t);

				EditorKit kit = getEditorKit();

				kit.read(r, doc, 0);

				setDocument(doc);

				if (widths != null) {
					// The block view is fetched again because the view read before setDocument
					// belongs to the replaced tree.
					bv = (LinkedBlockView) getUI().getRootView(this).getView(0);
					bv.initSections(widths, heights);
				}
			} else {
				super.setText(t);
			}
		} catch (Exception ex) {
			// Text starting with "<html>" is reported as the old content format instead of
			// printing the real exception.
			if (t != null && t.trim().startsWith("<html>")) {
				new BadLocationException("Incorrect content format! The content is old HTML based text.", 0).printStackTrace();
			} else {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		// The scale is zoom times FontConverter.DPI over 72 points per inch. Example: if zoom and
		// DPI give 1.5, a request at x=10 with width 20 repaints a width of (int)(1.5*30)=45.
		double scale = getZoom();
		scale *= FontConverter.DPI;
		scale /= 72.0D;

		if (scale > 1.0D) {
			super.repaint(tm, x, y, (int) (scale * (width + x)), (int) (scale * (height + y)));
		} else if (scale < 1.0D) {
			// When shrinking, only the origin is scaled, and the extent is widened to include the
			// original offset.
			super.repaint(tm, (int) (x * scale), (int) (y * scale), width + x, height + y);
		} else {
			super.repaint(tm, x, y, width, height);
		}
	}

	/**
	 * Scales font sizes of the entire document
	 * 
	 * @param scaleFactor
	 */
	public void scaleContent(float scaleFactor) {
		// The document must be a StyledDocument, or the cast throws.
		StyledDocument doc = (StyledDocument) getDocument();

		// Enumerate the element tree, and modify the font size.
		Element elem = doc.getCharacterElement(0);

		// The loop walks character runs in order and stops after the run whose end passes the
		// document length, whose final newline lies past it.
		while (elem.getStartOffset() < doc.getLength()) {
			// Each run's Java font size is converted to a real size, scaled, then converted back,
			// so the scaling applies to real sizes.
			int fontSize = StyleConstants.getFontSize(elem.getAttributes());
			fontSize = FontConverter.getRealSizeForJavaSize(fontSize);
			fontSize = FontConverter.getJavaSizeForRealSize(getScaledFontSize(fontSize, scaleFactor));
			MutableAttributeSet textAttrs = new SimpleAttributeSet(elem.getAttributes());
			StyleConstants.setFontSize(textAttrs, fontSize);
			// Replace mode is used, but the new set is a copy of the run's own attributes, so only
			// the font size changes.
			doc.setCharacterAttributes(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset(), textAttrs, true);
			if (elem.getEndOffset() > doc.getLength())
				break;
			elem = doc.getCharacterElement(elem.getEndOffset());
		}
	}

	protected static int getScaledFontSize(int fontSize, float scaleFactor) {
		// Rounds to the nearest integer: 12 by 1.25 gives 15 and 11 by 1.5 gives 17 (16.5 rounds
		// up).
		return Math.round(fontSize * scaleFactor);
	}

	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Ctrl+H also delivers a typed backspace, which is swallowed once
		if (e.getKeyCode() == KeyEvent.VK_H && e.isControlDown()) {
			replaceInvoked = true;
		}
		// Typed-key events carry VK_UNDEFINED as key code, so this matches the typed '\b' and not
		// the key press; returning true stops any binding from running.
		if (e.getKeyCode() == KeyEvent.VK_UNDEFINED && e.getKeyChar() == '\b' && replaceInvoked) {
			replaceInvoked = false;
			return true;
		}
		if (getDocument() instanceof SBDocument) {
			// The document is told that backspace or delete removes a single character only when
			// nothing is selected.
			boolean selected = getSelectionEnd() != getSelectionStart();
			boolean deletion = ks.getKeyCode() == KeyEvent.VK_BACK_SPACE || ks.getKeyCode() == KeyEvent.VK_DELETE; 
			((SBDocument)getDocument()).setBackSpace(deletion && !selected);
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}
	
	public void replaceSelection(String content) {
		if (FontListManager.isSubstitutionEnabled()) {
			// Runs before the insert so that the inserted text picks up the substituted family
			// from the input attributes.
			handleSubstitution();
		}
		super.replaceSelection(content);
	}

	private void handleSubstitution() {
		// Requires a StyledEditorKit; its input attributes are the ones applied to newly typed
		// text.
		MutableAttributeSet atrributes = ((StyledEditorKit)getEditorKit()).getInputAttributes();
		String original = StyleConstants.getFontFamily(atrributes);
		String substitution = (String)FontListManager.getSubstitutions().get(original);
		// Families with no substitution entry are left unchanged.
		if (substitution != null) {
			StyleConstants.setFontFamily(atrributes, substitution);
		}
	}

}

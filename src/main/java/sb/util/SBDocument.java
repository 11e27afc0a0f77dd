package sb.util;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.biz.font.FontListManager;
import sb.kit.XMLStyledDocument;
import sb.model.TextThingy;
import sb.ui.UIException;
import sb.ui.action.AutoreplaceQuoteListener;
import sb.ui.surface.Surface;
import sb.ui.text.TextItemData;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;

/**
 * Handles the document of the {@link sb.ui.textbox.Textbox}
 * (see {@link javax.swing.text.Document}).
 *
 */
public class SBDocument extends XMLStyledDocument {

    public static final String GLYPH_PAINTER_USE = "glyph-painter-use";
    public static final String GLYPH_PAINTER_KERNED = "glyph-painter-kerned";
    public static final String GLYPH_PAINTER_SUN = "glyph-painter-sun";

    private List<String> missingFonts;


    protected static String usedPainter = GLYPH_PAINTER_KERNED;
    /**
     * Web link text item attribute.
     */
    public static final String SBWL = "sbwl";
    /**
     * Keyword text item attribute.
     */
    public static final String SBKW = "sbkw";
    /**
     * Text item ID attribute.
     */
    public static final String ID = "id";


    public final static String SBPGNM = "sbpgnm";
    public final static String SBPGREF = "sbpgref";

    /**
     * Color of web links.
     */
    public static final Color WEBLINK_COLOR = new Color(0, 0, 153);
    /**
     * Color of keywords.
     *
     */
    public static final Color KEYWORD_COLOR = new Color(0, 153, 0);


    protected List<SBDocumentListener> lstSbDocumentListeners =
            new ArrayList<SBDocumentListener>();
    private boolean listenersEnabled = true;
    /** Maximal number of charactes allowed in document. */
    private int maxLength = Integer.MAX_VALUE;

    private boolean backSpace;

    public SBDocument() {
        putProperty(GLYPH_PAINTER_USE, usedPainter);
    }

    public SBDocument(String text) {
        sbInsertString(0, text, new SimpleAttributeSet());
    }

    /**
     * Returns the text of the document.
     * @return The text of the document.
     */
    public String getText() {
        return sbGetText(0, getLength());
    }

    /**
     * Returns text of the specified part of the document.
     * @param offset Start offset
     * @param length Length
     * @return Text
     */
    public String sbGetText(int offset, int length) {
        try {
            return getText(
                Math.max(0, offset),
                Math.max(0, length));
        } catch (BadLocationException e) {
            throw new UIException(e);
        }
    }

    /**
     * Inserts the specified text into the document.
     * @param offs The offset
     * @param text The text
     * @param attr Attributes of the inserted string
     */
    public void  sbInsertString(int offs, String text, AttributeSet attr) {
        try {
            insertString(offs, text, attr);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    public void setCharacterAttributes(int offset, int length, AttributeSet attr, boolean replace) {
        Element element = getCharacterElement(offset);
        // Setting attributes that lack SBPGNM over a page-number run throws, unless the range
        // matches that run exactly. This keeps a page number from being split or partly stripped.
        if ( element != null &&
                element.getAttributes().isDefined(SBPGNM) &&
                !attr.isDefined(SBPGNM) &&
                !(element.getStartOffset() == offset && element.getEndOffset() == offset + length)
            ) {
            throw new IllegalArgumentException();
        }
        super.setCharacterAttributes(offset, length, attr, replace);
    }

    public void insertString(int offs, String text, AttributeSet attr)
            throws BadLocationException {
        // Once the length reaches maxLength, the insert is dropped with a beep, and neither pre-
        // nor post-insert listeners are notified.
        if (getLength() >= maxLength) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        if (getLength() + text.length() >= maxLength) {
            // Truncates to maxLength - getLength() - 1 characters, so the document stays one
            // character below maxLength. For example, with maxLength 10, length 7 and a
            // 5-character text, only 2 characters are kept and the length becomes 9.
            text = text.substring(0, maxLength - getLength() - 1);
            Toolkit.getDefaultToolkit().beep();
        }
        // A listener that vetoes the insert still gets the post-insert call, so the pre/post calls
        // stay paired even though no text was inserted.
        if (!firePreInsertString(offs, text, attr)) {
            firePostInsertString(offs, text, attr);
            return;
        }
        // Text typed into the leading part of a paragraph that holds its bullet/numbering string
        // is silently ignored, and no post-insert event is fired.
        if (!isInsideBN(offs)) {
            if (checkTextItemForInsert(offs)) {
                Logger.getRootLogger().debug("SBDocument.insertString");
                // the apostrophes will be converted
                if (isInsidePageNumber(offs - 1)) {
                    if (offs == 0 ||
                        !isInsidePageNumber(offs) ||
                        offs == getLength() ||
                        !userChanges
                        ) {
                        MutableAttributeSet attrs = new SimpleAttributeSet(attr);
                        attrs.removeAttribute(SBPGNM);
                        super.insertString(offs, convertApostrophes(offs, text), attrs);
                    }
                } else {
                    MutableAttributeSet attrs = new SimpleAttributeSet(attr);
                    // When a keyword or web-link attribute set is carried to the start of a
                    // paragraph, it is reset, so the new paragraph doesn't continue the text item.
                    // The check uses attr's runtime type, while the attributes being reset are
                    // from the copy.
                    if (offs == getParagraphElement(offs).getStartOffset() &&
                            attr instanceof MutableAttributeSet &&
                            (attrs.isDefined(SBKW) || attrs.isDefined(SBWL))
                    ) {
                        resetAttributes(attrs);
                    }
                    super.insertString(offs, convertApostrophes(offs, text), attrs);
                }
                // The listeners get the original text, not the text after quote conversion.
                firePostInsertString(offs, text, attr);
            }
        }
    }

    public static void resetAttributes(MutableAttributeSet attrs) {
        attrs.removeAttribute(SBKW);
        attrs.removeAttribute(SBWL);
        StyleConstants.setBold(attrs, false);
        StyleConstants.setUnderline(attrs, false);
        Color foreground = StyleConstants.getForeground(attrs);
        // getForeground returns a non-null default, so equals is safe here. Only the two text-item
        // colours are removed, so any other custom colour stays.
        if (foreground.equals(KEYWORD_COLOR) || foreground.equals(WEBLINK_COLOR)) {
            attrs.removeAttribute(StyleConstants.Foreground);
        }
    }

    public void sbRemove(int offs, int len) {
        try {
            remove(offs, len);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove(int offs, int len) throws BadLocationException {
        if (!firePreRemove(offs, len)) {
            return;
        }
        Logger.getRootLogger().debug("SBDocument.remove");
        Element elem = getCharacterElement(offs);
        boolean editable = isRangeEditable(offs, len);
        int textItemsCount = countTextItemsInSelection(offs, len);
        /*
        if a text item is selected fully, then we delete it so
        that we can track its' removal
        */
        if (isInsideTextItem(offs) && isInsideTextItem(offs + len - 1) &&
                textItemsCount == 1
        ) {
            // A non-editable range or missing permission makes this a no-op, but post-remove is
            // still fired below.
            if (editable) {
                if (Permissions.isTextItemCreationAllowed()) {
                    int[] bounds = getTextItemBounds(offs);
                    int startOffset = bounds[0];
                    int endOffset = bounds[1];
                    String text =
                            sbGetText(startOffset, endOffset - startOffset);
                    super.remove(startOffset, endOffset - startOffset);
                    List<TextItemData> textItemDatas = new ArrayList<TextItemData>(1);
                    TextItemData data = new TextItemData(
                            startOffset,
                            text,
                            elem.getAttributes().isDefined(SBKW)
                            );
                    textItemDatas.add(data);
                    fireTextItemRemoved(textItemDatas);
                }
            }
        } else
        /*
        if the selection contains some text items, we remove them
        */
        if (hasTextItem(offs, len)) {
            // This is a mixed range that covers one or more text items. It is removed only when it
            // doesn't cut into an item at either end, or when it is editable. Item data is
            // captured before super.remove, while the offsets are still valid.
            boolean inTextItems = isInsideTextItem(offs) ||
                    isInsideTextItem(offs + len - 1);
            if ((editable || !inTextItems) && Permissions.isTextItemCreationAllowed()) {
                List<Element> textItems = getTextItemsInSelection(offs, len);
                List<TextItemData> textItemDatas = new ArrayList<TextItemData>(textItems.size());
                for (Element element : textItems) {
                    int startOffset = element.getStartOffset();
                    int endOffset = element.getEndOffset();
                    String text =
                            sbGetText(startOffset, endOffset - startOffset);
                    TextItemData data = new TextItemData(
                            startOffset,
                            text,
                            element.getAttributes().isDefined(SBKW)
                            );
                    textItemDatas.add(data);
                }
                super.remove(offs, len);
                fireTextItemRemoved(textItemDatas);
            }
        } else
        /*
        if the start offset or the end offset of the removal is inside a text item,
        then we don't perform the removal.
        */
        if ((!isInsideTextItem(offs) && !isInsideTextItem(offs + len - 1)) ||
                textItemsCount <= 0
        ) {
            if (canDeletePageNumber(offs, len) || !userChanges) {
                super.remove(offs, len);
            }
        }
        // This fires for every call that passes the pre-remove check, whether or not anything was
        // removed.
        firePostRemove(offs, len);
    }

    public void replace(int offset, int length, String text,
                        AttributeSet attrs) throws BadLocationException {
        if (!isReplaceable(offset, length)) {
            return;
        }
        // delete keystrokes which replace the selection
        // shouldn't be counted
        boolean ide = TextEditsManager.ignoreDeleteEdits;
        if (length > 0) {
            TextEditsManager.ignoreDeleteEdits = true;
        }
        super.replace(offset, length, text, attrs);
        TextEditsManager.ignoreDeleteEdits = ide;
    }


    private void removeTextItemFormatting(int textItemStartOffset,
                                            int textItemEndOffset,
                                            int insertOffset,
                                            AttributeSet attrs) {
        String firstText = sbGetText(textItemStartOffset,
                insertOffset - textItemStartOffset);
        String lastText = sbGetText(insertOffset,
                textItemEndOffset - insertOffset);
        // The order matters. The tail is appended after the item end first, then the old tail and
        // head are removed from right to left so earlier offsets stay valid, and finally the head
        // is reinserted at the start. The item's text survives with the plain attributes.
        try {
            super.insertString(textItemEndOffset, lastText, attrs);
            super.remove(insertOffset, textItemEndOffset - insertOffset);
            super.remove(textItemStartOffset, insertOffset - textItemStartOffset);
            super.insertString(textItemStartOffset, firstText, attrs);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if the specified character is inside a text item (keyword or
     * web link).
     * @param offset The offset of character
     * @return True if the specified character is inside a text item (keyword or
     * web link).
     */
    public boolean isInsideTextItem(int offset) {
        return isInsideWeblink(offset) || isInsideKeyword(offset);
    }

    /**
     * Finds all text item elements (keywords and web links) which overlap the
     * specified selection.
     * @param offs Offset of the selection
     * @param len The length of the selection
     * @return A list of text item elements overlapping the selection.
     */
    public List<Element> getTextItemsInSelection(int offs, int len) {
        List<Element> textItems = getElementsWithAttr(SBKW);
        textItems.addAll(getElementsWithAttr(SBWL));
        Iterator<Element> iterator = textItems.iterator();
        while (iterator.hasNext()) {
            Element element = iterator.next();
            if (!(
                element.getEndOffset() > offs &&
                        element.getStartOffset() < offs + len)
            ) {
                iterator.remove();
            }
        }
        return textItems;
    }

    /**
     * Returns the number of text items in the specified range.
     * @param offs Offset of the selection
     * @param len The length of the selection
     * @return The number of text items in the specified range.
     */
    public int countTextItemsInSelection(int offs, int len) {
        int count = 0;
        int end = offs + len;
        Element elem;
        // The loop steps one character run at a time and counts each run that has a text-item
        // attribute. An item split over several runs is counted several times. The break guards
        // against a run that ends where it starts, which would loop forever.
        for (int pos = offs; pos < end; pos = elem.getEndOffset()) {
            elem = getCharacterElement(pos);
            AttributeSet attributes = elem.getAttributes();
            if (attributes.isDefined(SBKW) ||
                    attributes.isDefined(SBWL)) {
                count++;
            }
            if (pos == elem.getEndOffset()) {
                break;
            }
        }
        return count;
    }


    /**
     * Returns true if the specified character is is a web link.
     * @param offset The offset of the character
     * @return True if the specified character is is a web link.
     */
    public boolean isInsideWeblink(int offset) {
        // The offset equal to the length is the implicit trailing newline, which is never part of
        // an item.
        if (offset == getLength()) {
            return false;
        }
        Element elem = getCharacterElement(offset);
        return elem.getAttributes().isDefined(SBWL);
    }


    /**
     * Returns true if the specified character is is a keyword.
     * @param offset The character offset
     * @return True if the specified character is is a keyword.
     */
    public boolean isInsideKeyword(int offset) {
        if (offset == getLength()) {
            return false;
        }
        Element elem = getCharacterElement(offset);
        return elem.getAttributes().isDefined(SBKW);
    }

    /**
     * Determines if the specified character a BN character.
     * @param offset The offset of character
     * @return True if the specified character is a BN character, otherwise
     * returns false.
     */
    public boolean isInsideBN(int offset) {
        if (offset == getLength()) {
            return false;
        }
        Element par = getParagraphElement(offset);
        AttributeSet attrs = par.getAttributes();
        XMLStyledDocument.BNInfo bn = (XMLStyledDocument.BNInfo)
                attrs.getAttribute("bn-attribute-name");
        if (bn != null) {
            // Only the characters of the paragraph's bullet/numbering prefix count. For example,
            // with a bullet string of length 2, offsets start and start+1 are inside it.
            if (offset >= par.getStartOffset() &&
                offset < par.getStartOffset() + bn.getString().length()
            ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Determines if the specified character is inside a page number.
     * @param offset The offset of the character
     */
    public boolean isInsidePageNumber(int offset) {
        if (offset == getLength()) {
            return false;
        }
        Element elem = getCharacterElement(offset);
        return elem.getAttributes().isDefined(SBPGNM);
    }

    /**
     * Decides if the range, which is going to be deleted, can be deleted;
     * it can't if it contains only a part of a page number.
     * @param offset Offset of the deleted range
     * @param len Length of the deleted range
     */
    public boolean canDeletePageNumber(int offset, int len) {
        // The loop fails if any page-number run crosses either end of the range, so a number is
        // only ever removed as a whole. The run end is clamped because the last run includes the
        // trailing newline.
        for (int offs = offset; offs < offset + len && offs < getLength();) {
            Element elem = getCharacterElement(offs);
            AttributeSet attrs = elem.getAttributes();
            if (attrs.isDefined(SBPGNM)) {
                int end = Math.min(elem.getEndOffset(), getLength());
                if (elem.getStartOffset() < offset || end > offset + len) {
                    return false;
                }
            }
            offs = elem.getEndOffset();
        }
        return true;
    }

    public boolean isInsidePageRef(int offset) {
        Element elem = getCharacterElement(offset);
        AttributeSet attrs = elem.getAttributes();
        return attrs.isDefined(SBPGREF);
    }

    /**
     * Checks if it's possible to insert a character at the
     * specified offset.
     * <p>
     * Insertion into the middle of a &quot;text item&quot; or a &quot;page
     * number&quot; is not allowed.
     * </p>
     * @param offs The offset of the insertion
     * @return True if the insert operation is possible.
     */
    public boolean checkTextItemForInsert(int offs) {
        if (isInsideTextItem(offs)) {
            int[] bounds = getTextItemBounds(offs);
            // Insertion is allowed only at an item's outer edges, including its end offset.
            // Elsewhere inside the item it is refused.
            return offs == bounds[0] || offs == bounds[1];
        }
        if (isInsidePageNumber(offs)) {
            Element elem = getPageNumberingElement(offs);
            // The element isn't null here, because the character at offs has SBPGNM.
            return offs == elem.getStartOffset() || offs == elem.getEndOffset();
        }
        return true;
    }

    /**
     * Determines if the specified range contains a page number.
     * @param offset The offset of the range
     * @param len The length of the range
     * @return True if the range contains a page number.
     */
    public boolean hasPageNumber(int offset, int len) {
        int endOffs = Math.min(offset + len, getLength());
        for (int offs = offset; offs < endOffs;) {
            Element elem = getCharacterElement(offs);
            if (elem.getAttributes().isDefined(SBPGNM)) {
                return true;
            }
            offs = elem.getEndOffset();
        }
        return false;
    }

    public boolean hasTextItem(int offset, int len) {
        int end = Math.min(offset + len, getLength());
        Element elem;
        for (int start = offset; start < end;) {
            elem = getCharacterElement(start);
            AttributeSet attributes = elem.getAttributes();
            if (attributes.isDefined(SBKW) || attributes.isDefined(SBWL)) {
                return true;
            }
            start = elem.getEndOffset();
        }
        return false;
    }

    public boolean isReplaceable(int offset, int length) {
        return !isInsideBN(offset) &&
                checkTextItemForInsert(offset) &&
                !isInsideBN(offset + length) &&
                checkTextItemForInsert(offset + length);
    }

    /**
     * Sets the specified font attributes at the end of the document.
     * @param attr The attribute set to be set
     * @see #setDefaultFontAttributes(AttributeSet attr, boolean all)
     */
    public void setDefaultFontAttributes(AttributeSet attr) {
        setDefaultFontAttributes(attr, false);
    }

    public void setDefaultFontAttributes(AttributeSet attr, boolean all) {
        if (all) {
            setCharacterAttributes(0, getLength(), attr, true);
        } else {
            // This styles the trailing newline run, so newly typed text at the end takes these
            // attributes.
            setCharacterAttributes(getLength(), 1, attr, true);
        }
    }

    /**
     * Returns all elements which have the specified attribute.
     * @param type The type (attribute name) of the attribute
     * @return All elements which have the specified attribute.
     */
    public List<Element> getElementsWithAttr(Object type) {
        List<Element> list = new ArrayList<Element>();
        // The loop includes the final newline position. Runs that are just a paragraph break are
        // skipped, so empty styled runs aren't reported as items.
        for (int start = 0; start <= getLength();) {
            Element elem = getCharacterElement(start);
            if (elem.getAttributes().isDefined(type)) {
                try {
                    String text = getText(elem.getStartOffset(),
                            elem.getEndOffset() - elem.getStartOffset());
                    if (!"\n".equals(text)) {
                        list.add(elem);
                    }
                } catch (BadLocationException e) {}
            }
            start = elem.getEndOffset();
        }
        return list;
    }

    private String convertApostrophes(int offset, String text) {
        if (!AutoreplaceQuoteListener.isAutoreplace()) {
            return text;
        }
        StringBuffer result = new StringBuffer(text);
        
        int index = text.indexOf('\'');
        while (index >= 0) {
            // The quote is opening when it comes first or follows whitespace, and closing
            // otherwise. At index 0 the character before it in the document is used. Each
            // replacement is one character long, so indices in text and result stay aligned.
            if (isPreviousCharSpace(offset, text, index)) {
                result.replace(index, index + 1, "\u2018");
            } else {
                result.replace(index, index + 1, "\u2019");
            }
            index = text.indexOf('\'', index + 1);
        }
        index = text.indexOf('\"');
        while (index >= 0) {
            if (isPreviousCharSpace(offset, text, index)) {
                result.replace(index, index + 1, "\u201c");
            } else {
                result.replace(index, index + 1, "\u201d");
            }
            index = text.indexOf('\"', index + 1);
        }
        return result.toString();
    }

    protected boolean isPreviousCharSpace(int offset, CharSequence text, int index) {
        if (index == 0) {
            if (offset == 0) {
                return true;
            }
            return Character.isWhitespace(sbGetText(offset - 1, 1).charAt(0));
        } else {
            return Character.isWhitespace(text.charAt(index - 1));
        }
    }

    public String getTextForTextItem(Element element) throws BadLocationException {
        int[] bounds = getTextItemBounds(element.getStartOffset());
        int offset = bounds[0];
        int length = Math.min(bounds[1] - bounds[0], getLength());
        return getText(offset, length);
    }

    public int[] getTextItemBounds(int pos) {
        Element word = getCharacterElement(pos);

        Object attribute = null;
        if (word.getAttributes().isDefined(SBKW)) {
            attribute = SBKW;
        } else
        if (word.getAttributes().isDefined(SBWL)) {
            attribute = SBWL;
        }

        int[] bounds = new int[]{-1, -1};
        if (attribute == null) {
            return bounds;
        }
        bounds[0] = word.getStartOffset();
        bounds[1] = word.getEndOffset();

        Object id = null;
        if (word.getAttributes().isDefined(attribute)) {
            id = word.getAttributes().getAttribute(attribute);
        }
        if (id != null) {
            // Adjacent runs sharing the same id value belong to one logical item. The loop extends
            // backwards, then forwards, across runs whose id matches, so an item split by
            // formatting is treated as one range.
            int index = bounds[0];
            Object currId;
            do {
                word = getCharacterElement(index - 1);
                currId = null;
                if (word.getAttributes().isDefined(attribute)) {
                    currId = word.getAttributes().getAttribute(attribute);
                    if (id.equals(currId)) {
                        index = word.getStartOffset();
                    }
                }
            } while (index - 1 >= 0 && id.equals(currId));
            bounds[0] = index;

            index = bounds[1];
            do {
                word = getCharacterElement(index);
                currId = null;
                if (word.getAttributes().isDefined(attribute)) {
                    currId = word.getAttributes().getAttribute(attribute);
                    if (id.equals(currId)) {
                        index = word.getEndOffset();
                    }
                }
            } while (index + 1 <= getLength() && id.equals(currId));
            bounds[1] = index;
        }
        // The end is clamped so it never includes the implicit trailing newline.
        bounds[1] = Math.min(getLength(), bounds[1]);
        return bounds;
    }

    /**
     * Marks a keyword with predefined color and a newly generated id.
     *
     * @param start  Start offset of the selection
     * @param length Length of the selection
     */
    public void markKeyword(int start, int length) {
        markTextItem(start, length, SBKW, KEYWORD_COLOR);
    }

    /**
     * Marks a selection with specified color, and a newly generated id.
     * It's used type and color determines, if it's a keyword or a web link.
     *
     * @param start  Start offset of the selection
     * @param length Length of the selection
     * @param type   Attribute name
     * @param color  The color of the selection.
     */
    private void markTextItem(int start, int length, Object type, Color color) {
        assert type.equals(SBKW) || type.equals(SBWL);
        if (isTextItemInsertRestricted(start, length)) {
            return;
        }
        int textItemEnd = start + length;
        Element elem = getCharacterElement(start);
        int elemEnd = Math.min(elem.getEndOffset(), getLength());
        // When the selection spans several runs, each run keeps its own formatting and gets the
        // same random id. The shared id lets getTextItemBounds join the runs later.
        if (elem.getStartOffset() > start || elemEnd < textItemEnd) {
            String id = String.valueOf(Math.random());
            while (elem.getStartOffset() < textItemEnd) {
                SimpleAttributeSet attrs =
                    new SimpleAttributeSet(elem.getAttributes());
                attrs = (SimpleAttributeSet) attrs.clone();
                attrs.removeAttribute("UnderlineLineStyle");
                attrs.removeAttribute("UnderlineLineColor");
                attrs.addAttribute(type, id);
                StyleConstants.setForeground(attrs, color);
                StyleConstants.setUnderline(attrs, true);
                    int offs = Math.max(start, elem.getStartOffset());
                    int len = Math.min(textItemEnd, elem.getEndOffset()) -
                            offs;
                    setCharacterAttributes(offs, len, attrs, true);
                // This stops before stepping past the document end, which would request a run
                // beyond the last character.
                if (elem.getEndOffset() + 1 > getLength()) {
                    return;
                }
                elem = getCharacterElement(elem.getEndOffset());
                elemEnd = Math.min(textItemEnd, Math.min(elem.getEndOffset(), getLength()));
            }
        } else {
            // CHECK: is it ok to set selection length as length of the range?
            SimpleAttributeSet attrs =
                new SimpleAttributeSet(elem.getAttributes());
            attrs = (SimpleAttributeSet) attrs.clone();
            attrs.removeAttribute("UnderlineLineStyle");
            attrs.removeAttribute("UnderlineLineColor");
            attrs.addAttribute(type, String.valueOf(Math.random()));
            StyleConstants.setForeground(attrs, color);
            StyleConstants.setUnderline(attrs, true);
            setCharacterAttributes(start, length, attrs, true);
        }
    }

    /**
     * Checks if a keyword or a web link can be created in the specified range.
     * @param start Start offset of the range
     * @param length Length of the range
     * @return True if a text item can't be created in the specified range.
     */
    private boolean isTextItemInsertRestricted(int start, int length) {
        boolean inTextItem = !isRangeEditable(start, length);
        // The range can't be marked if it overlaps an item partially, touches a bullet prefix, or
        // contains a page number. The BN offsets start+1 and start+length-2 tolerate an edge
        // character.
        return inTextItem
                || isInsideBN(start + 1)
                || isInsideBN(start + length - 2)
                || hasPageNumber(start, length);
    }

    /**
     *
     * @param offs The offset of the chain of keystrokes
     * @param len The length of the chain of keystrokes (the number of inserted characters)
     * @return True, if the characters can be inserted. Otherwise false.
     */
    public boolean isRangeEditable(int offs, int len) {
        boolean startSet = false;
        boolean endSet = false;

        List<TextItemData> textItems = new ArrayList<TextItemData>();
        List<Element> elements = getTextItemsInSelection(offs, len);
        if (elements.size() > 0) {
            try {
                for (Element element : elements) {
                    int[] bounds = getTextItemBounds(element.getStartOffset());
                    String text = getTextForTextItem(element);
                    boolean kw = element.getAttributes().isDefined(SBKW);
                    TextItemData itemElement = new TextItemData(bounds, text, kw);
                    // TextItemData equality is used to drop duplicate runs of the same item. The
                    // sorted list must be non-empty, and it is, because at least one element
                    // overlaps.
                    if (!textItems.contains(itemElement)) {
                        textItems.add(itemElement);
                    }
                }
            } catch (BadLocationException e) {
                Logger.getLogger(getClass()).debug("", e);
            }
            Collections.sort(textItems);
            TextItemData first = textItems.get(0);
            int[] bounds = first.getBounds();
            if (bounds[0] >= offs) {
                startSet = true;
                // A backspace of one character, or a zero-length range, at an item's start edge is
                // treated as fully outside that item.
                if (bounds[0] == offs && (
                        backSpace && len == 1 || len == 0
                        )
                    ) {
                    endSet = true;
                }
            }
            TextItemData last = textItems.get(textItems.size() - 1);
            bounds = last.getBounds();
            if (bounds[1] <= offs + len) {
                endSet = true;
                if (bounds[1] == offs + len && (
                        backSpace && len == 1 || len == 0
                        )
                    ) {
                    startSet = true;
                }
            }
        } else {
            startSet = true;
            endSet = true;
        }
        return startSet && endSet;
    }

    /**
     * Marks a web link with predefined color and a newly generated id.
     *
     * @param start  Start offset of the selection
     * @param length Length of the selection
     */
    public void markWeblink(int start, int length) {
        markTextItem(start, length, SBWL, WEBLINK_COLOR);
    }

    public static String getUsedPainter() {
        return usedPainter;
    }

    public static void setUsedPainter(String painter) {
        usedPainter = painter;
    }

    public void addSBDocumentListener(SBDocumentListener lst) {
        lstSbDocumentListeners.add(lst);
    }

    public void removeSBDocumentListener(SBDocumentListener lst) {
        lstSbDocumentListeners.remove(lst);
    }

    public SBDocumentListener[] getSbDocumentListeners() {
        return lstSbDocumentListeners.toArray(new SBDocumentListener[lstSbDocumentListeners.size()]);
    }

    /**
     * Calls the {@link sb.util.SBDocumentListener#preInsertString(int, String, javax.swing.text.AttributeSet)} methods of the
     * added listeners.
     *
     * @param offs The offset of insertion
     * @param text The inserted text
     * @param attr Attributes of the inserted text
     * @return <p>
     * &quot;True&quot; if all listeners returned &quot;true&quot;.
     * </p>
     */
    public boolean firePreInsertString(int offs, String text,
                                       AttributeSet attr) {
        boolean res = true;
        if (listenersEnabled) {
            for (SBDocumentListener listener : lstSbDocumentListeners) {
                res &= listener.preInsertString(offs, text, attr);
            }
        }
        return res;
    }

    /**
     * Calls the {@link sb.util.SBDocumentListener#postInsertString(int, String, javax.swing.text.AttributeSet)} methods of the
     * added listeners.
     *
     * @param offs The offset of insertion
     * @param text The inserted text
     * @param attr Attributes of the inserted text
     * @return <p>
     * &quot;True&quot; if all listeners returned &quot;true&quot;.
     * </p>
     */
    public boolean firePostInsertString(int offs, String text,
                                        AttributeSet attr) {
        boolean res = true;
        if (listenersEnabled) {
            for (SBDocumentListener listener : lstSbDocumentListeners) {
                res &= listener.postInsertString(offs, text, attr);
            }
        }
        return res;
    }


    /**
     * Calls the {@link sb.util.SBDocumentListener#textItemRemoved(java.util.List)} methods of the added listeners.
     *
     * @param textItems The removed text items.
     * @return <p>
     *         &quot;True&quot; if all listeners returned &quot;true&quot;.
     *         </p>
     */
    public boolean fireTextItemRemoved(List<TextItemData> textItems) {
        boolean res = true;
        if (listenersEnabled) {
            for (SBDocumentListener listener : lstSbDocumentListeners) {
                res &= listener.textItemRemoved(textItems);
            }
        }
        return res;
    }

    /**
     * Calls the {@link sb.util.SBDocumentListener#preRemove(int, int)} methods of the
     * added listeners.
     *
     * @param offs The offset of the removed range.
     * @param len  The length of the removed range.
     * @return <p>
     * &quot;True&quot; if all listeners returned &quot;true&quot;.
     * </p>
     */
    public boolean firePreRemove(int offs, int len) {
        boolean res = true;
        if (listenersEnabled) {
            for (SBDocumentListener listener : lstSbDocumentListeners) {
                res &= listener.preRemove(offs, len);
            }
        }
        return res;
    }

    /**
     * Calls the {@link sb.util.SBDocumentListener#postRemove(int, int)} methods of the
     * added listeners.
     *
     * @param offs The offset of the removed range.
     * @param len  The length of the removed range.
     * @return <p>
     * &quot;True&quot; if all listeners returned &quot;true&quot;.
     * </p>
     */
    public boolean firePostRemove(int offs, int len) {
        boolean res = true;
        if (listenersEnabled) {
            for (SBDocumentListener listener : lstSbDocumentListeners) {
                res &= listener.postRemove(offs, len);
            }
        }
        return res;
    }

    public void setListenersEnabled(boolean listenersEnabled) {
        this.listenersEnabled = listenersEnabled;
    }

    public void markKeywords(String text) {
        markKeywords(text, null);
    }

    public void markKeywords(String text, List<int[]> kwBounds) {
        if (kwBounds == null) {
            String word = text.toUpperCase();

            String documentText = getText().toUpperCase();
            // The search is case-insensitive. Each match is marked only if it is a whole word with
            // no item, page number or bullet there. Matches then advance past the word, so
            // overlapping hits are skipped.
            for (int currIndex = 0;
                ((currIndex = documentText.indexOf(word, currIndex)) > -1);
                 currIndex += word.length()) {
                if (isInsertTextItemAllowed(currIndex, word.length())) {
                    int[] bounds = WordsProcessor.detectWord(this, word,
                            currIndex, currIndex + word.length());
                    String value = documentText.substring(bounds[0], bounds[1]);
                    if (value.equals(word)) {
                        markKeyword(currIndex, text.length());
                    }
                }
            }
        } else {
            for (int[] bounds : kwBounds) {
                markKeyword(bounds[0], text.length());
            }
        }
    }

    public static void removeTextItems(SBDocument doc, int startOffset, int endOffset, int insertPos) {
        MutableAttributeSet attrs = new SimpleAttributeSet(doc.getCharacterElement(startOffset).getAttributes());
        resetAttributes(attrs);
        doc.removeTextItemFormatting(startOffset, endOffset, insertPos, attrs);
    }

    /**
     * Returns the font described by the specified attributes. Font families
     * which are not available are recorded as missing fonts.
     *
     * @param attr Attributes set
     * @return the font
     */
    @Override
    public java.awt.Font getFont(AttributeSet attr) {
        int style = java.awt.Font.PLAIN;
        if (StyleConstants.isBold(attr)) {
            style |= java.awt.Font.BOLD;
        }
        if (StyleConstants.isItalic(attr)) {
            style |= java.awt.Font.ITALIC;
        }
        String family = (String) attr.getAttribute(StyleConstants.FontFamily);
        if (family == null) {
            family = StyleConstants.getFontFamily(Textbox.defaultFontAttrs);
        }
        if (!FontListManager.isFontAvailable(family)) {
            addMissingFont(family);
        }
        int size = StyleConstants.getFontSize(attr);
        if (StyleConstants.isSuperscript(attr) || StyleConstants.isSubscript(attr)) {
            // Super- and subscript text is drawn 2 points smaller. For example, size 12 becomes
            // 10.
            size -= 2;
        }
        return ((StyleContext) getAttributeContext()).getFont(family, style, size);
    }

    public void addMissingFont(String fontName) {
        if (missingFonts == null) {
            missingFonts = new ArrayList<String>();
        }
        for (String curr : missingFonts) {
            // Missing fonts are recorded once each, case-insensitively. The list stays null until
            // the first one is found.
            if (curr.equalsIgnoreCase(fontName))
                return;
        }
        missingFonts.add(fontName);
    }

    public List<String> getMissingFonts() {
        return missingFonts;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public Element getPageNumberingElement(int pos) {
        Element res = getCharacterElement(pos);
        if (res.getAttributes().isDefined(SBPGNM)) {
            return res;
        }
        // The character before pos is checked too, so a caret at a page number's end still finds
        // it.
        if (pos > 0) {
            res = getCharacterElement(pos - 1);
            if (res.getAttributes().isDefined(SBPGNM)) {
                return res;
            }
        }
        return null;
    }

    public void setBackSpace(boolean backSpace) {
        this.backSpace = backSpace;
    }

    public boolean isBackSpace() {
        return backSpace;
    }

    public boolean isInsertTextItemAllowed(int start, int len) {
        return !hasTextItem(start, len) &&
                !hasPageNumber(start, len) &&
                !isInsideBN(start);
    }

    public void updatePageNumbers(TextThingy thingy, Surface surface) {
        List<Element> pageNumbers = getElementsWithAttr(SBPGNM);
        List<Integer> starts = new ArrayList<Integer>();
        List<Integer> ends = new ArrayList<Integer>();
        for (Element currElement : pageNumbers) {
            if (currElement.getStartOffset() < getLength()) {
                starts.add(currElement.getStartOffset());
                ends.add(Math.min(currElement.getEndOffset(), getLength()));
            }
        }
        // The loop goes from last to first, so replacing a number with text of a different length
        // doesn't shift the starts still to be processed.
        for (int i = starts.size() - 1; i >= 0; i--) {
            try {
                int start = starts.get(i);
                int end = ends.get(i);
                AttributeSet attrs = new SimpleAttributeSet(getCharacterElement(start).getAttributes());
                PageNumber pn = (PageNumber) attrs.getAttribute(SBPGNM);
                String pagenum = Textbox.getPageNumber(pn.getType(), thingy, surface);
                // The new number is inserted before the old one, then the old text is removed.
                // This way the run's attributes, including SBPGNM, carry over. userChanges is
                // cleared so remove allows the page-number deletion.
                superInsertString(start, pagenum, attrs);
                userChanges = false;
                // If this remove throws, userChanges stays false.
                remove(start + pagenum.length(),  end - start);
                userChanges = true;
                refresh(0, getLength());
            } catch (BadLocationException ex) {
                throw new UIException(ex);
            }
        }
    }
}

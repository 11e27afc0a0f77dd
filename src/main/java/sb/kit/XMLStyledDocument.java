package sb.kit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Styled document whose text is read and written as XML by {@link XMLStyledEditorKit}.
 * Adds bullets and numbering (a {@link BNInfo} paragraph attribute whose string is the first
 * text of the paragraph), line breaks, a way to lock the text, and inserts and removals that
 * skip the checks subclasses add to {@link #insertString} and {@link #remove}.
 */
public class XMLStyledDocument extends DefaultStyledDocument {

    /** Paragraph attribute holding the {@link BNInfo} of a bulleted or numbered paragraph. */
    public static final String BN_ATTRIBUTE = "bn-attribute-name";

    /**
     * False while the program itself changes the text (not the user typing).
     */
    protected boolean userChanges = true;

    /**
     * While false, insertString, remove and insertLineBreak do nothing. The super methods and the
     * bullet and numbering methods still change the text.
     */
    private boolean enabled = true;

    /**
     * Bullet or numbering of a paragraph.
     */
    public static class BNInfo {
        public static final int BULLET = 0;
        public static final int NUMBERING = 1;

        /** {@link #BULLET} or {@link #NUMBERING} */
        public int bnType;
        /** The number of a numbered paragraph. */
        public int number;

        public BNInfo(int bnType, int number) {
            this.bnType = bnType;
            this.number = number;
        }

        /** The text put at the start of the paragraph. */
        public String getString() {
            return bnType == BULLET ? "\u2022\t" : number + ".\t";
        }

        public boolean equals(Object o) {
            return o instanceof BNInfo && ((BNInfo) o).bnType == bnType && ((BNInfo) o).number == number;
        }

        public int hashCode() {
            // Equal infos give equal hashes, matching equals.
            return bnType * 31 + number;
        }

        public String toString() {
            return bnType + "," + number;
        }

        /** Reads the form written by {@link #toString()}. */
        public static BNInfo valueOf(String s) {
            // "1,4" is numbering 4, and spaces around the parts are allowed. Without a comma,
            // substring throws StringIndexOutOfBoundsException.
            int i = s.indexOf(',');
            return new BNInfo(Integer.parseInt(s.substring(0, i).trim()), Integer.parseInt(s.substring(i + 1).trim()));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A disabled document ignores inserts and removals (the text is locked).
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (!enabled) {
            return;
        }
        super.insertString(offs, str, a);
        // Only an insert containing a newline can split a paragraph, so only then are the numbers
        // redone.
        if (str != null && str.indexOf('\n') >= 0) {
            updateBN();
        }
    }

    public void remove(int offs, int len) throws BadLocationException {
        if (!enabled) {
            return;
        }
        super.remove(offs, len);
    }

    /**
     * Inserts text without the checks of {@link #insertString} (and its overrides).
     */
    public void superInsertString(int offs, String str, AttributeSet a) {
        try {
            super.insertString(offs, str, a);
        } catch (BadLocationException e) {
            // Wrapped unchecked so callers need no try block; superRemove still throws the checked
            // exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Removes text without the checks of {@link #remove} (and its overrides).
     */
    public void superRemove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
    }

    /**
     * Sets character attributes without the checks of {@link #setCharacterAttributes} overrides.
     */
    public void superSetCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
        super.setCharacterAttributes(offset, length, s, replace);
    }

    /**
     * Tells the views that the range changed, so they lay it out again.
     */
    public void refresh(int offset, int length) {
        writeLock();
        try {
            // The event carries no edit. end() closes it before it is fired, and the write lock
            // keeps readers out while views update.
            DefaultDocumentEvent e = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE);
            e.end();
            fireChangedUpdate(e);
        } finally {
            writeUnlock();
        }
    }

    /**
     * Starts a new line without starting a new list item: the new paragraph keeps the
     * paragraph's attributes but no bullet or number.
     */
    public void insertLineBreak(int pos) throws BadLocationException {
        if (!enabled) {
            return;
        }
        // The new line takes the attributes of the character before pos (the first character at
        // 0), so the break keeps the font.
        AttributeSet chars = getCharacterElement(Math.max(0, pos - 1)).getAttributes();
        // super skips this class's insertString, so the numbers are not redone here.
        super.insertString(pos, "\n", chars);
        // pos + 1 is just after the new line, so only the new paragraph loses its bullet or
        // number.
        removeParagraphAttribute(getParagraphElement(pos + 1), BN_ATTRIBUTE);
    }

    /**
     * Removes one attribute from the characters of a range.
     */
    public void removeCharacterAttribute(int offset, int length, Object name) {
        int end = offset + length;
        // This walks one character run at a time, clipped to the range. A zero or negative length
        // changes nothing.
        for (int pos = offset; pos < end; ) {
            Element run = getCharacterElement(pos);
            int runEnd = Math.min(run.getEndOffset(), end);
            if (run.getAttributes().isDefined(name)) {
                MutableAttributeSet attrs = new SimpleAttributeSet(run.getAttributes());
                attrs.removeAttribute(name);
                // Replace must be true: merging attribute sets cannot take an attribute away.
                super.setCharacterAttributes(pos, runEnd - pos, attrs, true);
            }
            // Stops when a run can no longer move pos forward, as at the end of the document.
            if (runEnd <= pos) {
                break;
            }
            pos = runEnd;
        }
    }

    /**
     * Removes the program's own markup (keywords, web links, page numbers, ids) from a set of
     * character attributes, with the colour and underline that show it.
     */
    public static void removeSystemAttributes(MutableAttributeSet a) {
        // This is checked before the markup is removed. Colour and underline go only where keyword
        // or web link markup showed them, so a colour set on plain text stays.
        if (a.isDefined("sbkw") || a.isDefined("sbwl")) {
            a.removeAttribute(StyleConstants.Foreground);
            a.removeAttribute(StyleConstants.Underline);
        }
        a.removeAttribute("sbkw");
        a.removeAttribute("sbwl");
        a.removeAttribute("sbpgnm");
        a.removeAttribute("sbpgref");
        a.removeAttribute("id");
    }

    /**
     * Puts bullets on (or, with flag false, takes them off) the paragraphs of the range.
     */
    public void setBullets(int offset, int length, boolean flag) throws BadLocationException {
        if (!flag) {
            clearBN(offset, length);
            return;
        }
        for (Element par : getParagraphs(offset, length)) {
            setBN(par, new BNInfo(BNInfo.BULLET, 0));
        }
    }

    /**
     * Numbers (or, with flag false, un-numbers) the paragraphs of the range, from startNumber on.
     */
    public void setNumberings(int offset, int length, boolean flag, int startNumber) throws BadLocationException {
        if (!flag) {
            clearBN(offset, length);
            return;
        }
        int number = startNumber;
        for (Element par : getParagraphs(offset, length)) {
            // updateBN runs after this. If the paragraph before the range is numbered 2, the range
            // starts at 3 whatever startNumber is.
            setBN(par, new BNInfo(BNInfo.NUMBERING, number++));
        }
        updateBN();
    }

    /**
     * Takes bullets and numbers off the paragraphs of the range.
     */
    public void clearBN(int offset, int length) throws BadLocationException {
        for (Element par : getParagraphs(offset, length)) {
            BNInfo bn = (BNInfo) par.getAttributes().getAttribute(BN_ATTRIBUTE);
            if (bn != null) {
                int start = par.getStartOffset();
                // The string is removed only if the paragraph still starts with it; Math.min keeps
                // the read inside the text. The attribute is removed either way.
                if (getText(start, Math.min(bn.getString().length(), getLength() - start)).equals(bn.getString())) {
                    super.remove(start, bn.getString().length());
                }
                // The paragraph is looked up again after the removal, not taken from par.
                removeParagraphAttribute(getParagraphElement(start), BN_ATTRIBUTE);
            }
        }
        // Renumbers the runs that the cleared paragraphs split.
        updateBN();
    }

    private void setBN(Element par, BNInfo bn) throws BadLocationException {
        int start = par.getStartOffset();
        BNInfo old = (BNInfo) par.getAttributes().getAttribute(BN_ATTRIBUTE);
        if (old != null && getText(start, Math.min(old.getString().length(), getLength() - start)).equals(old.getString())) {
            super.remove(start, old.getString().length());
        }
        // The string takes the attributes of the paragraph's first character.
        super.insertString(start, bn.getString(), getCharacterElement(start).getAttributes());
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute(BN_ATTRIBUTE, bn);
        // Length 1 is enough to reach the paragraph. Replace false keeps its other attributes.
        super.setParagraphAttributes(start, 1, a, false);
    }

    /**
     * Gives each bulleted or numbered paragraph its string, numbering runs of numbered
     * paragraphs on from the first.
     */
    protected void updateBN() {
        try {
            BNInfo previous = null;
            // <= includes the last paragraph; the break below ends the loop there.
            for (int pos = 0; pos <= getLength(); ) {
                Element par = getParagraphElement(pos);
                BNInfo bn = (BNInfo) par.getAttributes().getAttribute(BN_ATTRIBUTE);
                int start = par.getStartOffset();
                if (bn != null) {
                    BNInfo wanted = bn;
                    // In a run of numbered paragraphs each takes the one before plus one. The
                    // first of a run keeps its own number, and a bullet or plain paragraph ends
                    // the run.
                    if (bn.bnType == BNInfo.NUMBERING && previous != null && previous.bnType == BNInfo.NUMBERING) {
                        wanted = new BNInfo(BNInfo.NUMBERING, previous.number + 1);
                    }
                    // Clipped to getLength, so the last paragraph's closing newline is not read.
                    String text = getText(start, Math.min(par.getEndOffset(), getLength()) - start);
                    if (!wanted.equals(bn) || !text.startsWith(wanted.getString())) {
                        // A string the user deleted is put back rather than doubled.
                        if (text.startsWith(bn.getString())) {
                            super.remove(start, bn.getString().length());
                        }
                        super.insertString(start, wanted.getString(), getCharacterElement(start).getAttributes());
                        SimpleAttributeSet a = new SimpleAttributeSet();
                        a.addAttribute(BN_ATTRIBUTE, wanted);
                        super.setParagraphAttributes(start, 1, a, false);
                        // Fetched again because the edit moved the offsets that pos is taken from
                        // next.
                        par = getParagraphElement(start);
                    }
                    bn = wanted;
                }
                previous = bn;
                if (par.getEndOffset() > getLength()) {
                    break;
                }
                pos = par.getEndOffset();
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Element> getParagraphs(int offset, int length) {
        List<Element> pars = new ArrayList<Element>();
        Element root = getDefaultRootElement();
        int first = root.getElementIndex(offset);
        // Zero length still gives the paragraph at offset. Offset 10 with length 5 covers the
        // paragraphs of characters 10 to 14.
        int last = root.getElementIndex(offset + Math.max(0, length - 1));
        for (int i = first; i <= last; i++) {
            pars.add(root.getElement(i));
        }
        return pars;
    }

    private void removeParagraphAttribute(Element par, Object name) {
        if (par.getAttributes().isDefined(name)) {
            MutableAttributeSet a = new SimpleAttributeSet(par.getAttributes());
            a.removeAttribute(name);
            // Replace must be true to drop the attribute, as in removeCharacterAttribute.
            super.setParagraphAttributes(par.getStartOffset(), 1, a, true);
        }
    }
}

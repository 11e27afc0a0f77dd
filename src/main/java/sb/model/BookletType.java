package sb.model;

/**
 * The two booklets of a book: the book itself and its study guide.
 */
public enum BookletType {
    /**
     * SG is the study guide. Booklet tests the type only through isBook and isStudyGuide.
     */
    BOOK,
    SG;

    public boolean isBook() {
        return this == BOOK;
    }

    public boolean isStudyGuide() {
        return this == SG;
    }
}

package sb.model;

/**
 * The kind of rights a {@link Level} belongs to.
 */
public enum LevelType {
    /**
     * Levels of different types are never compared by Key.canSubstituteFor.
     */
    BOOK,
    CONTENT,
    REGISTRATION,
    ASSOCIATION;

    public boolean isBookType() {
        return this == BOOK;
    }
}

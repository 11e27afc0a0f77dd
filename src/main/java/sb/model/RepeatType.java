package sb.model;

/**
 * Which pages of its range a repeating thingy appears on.
 */
public enum RepeatType {
    ALL,
    ODD,
    EVEN;

    public boolean isAll() {
        return this == ALL;
    }

    public boolean isOdd() {
        return this == ODD;
    }

    public boolean isEven() {
        return this == EVEN;
    }

    /**
     * True if a page with this number belongs to the pattern.
     */
    public boolean matches(int pageNumber) {
        // Java's remainder keeps the sign. -1 % 2 is -1, so ODD never matches covers numbered -1,
        // and EVEN matches inside covers numbered 0.
        switch (this) {
            case ODD:
                return pageNumber % 2 == 1;
            case EVEN:
                return pageNumber % 2 == 0;
            default:
                return true;
        }
    }
}

package sb.biz.search;

/**
 * One search condition: a criteria type, the value to look for and how it
 * must match. Without a match type the whole value must match.
 */
public class Criterion {
    private final CriteriaType type;
    /**
     * A null value requires the property to be null. Text is matched case-insensitively by the
     * match type, and any other value by equality.
     */
    private final Object value;
    private final MatchType matchType;

    public Criterion(CriteriaType type, Object value) {
        // Without a match type, the whole value must match.
        this(type, value, MatchType.ENTIRE);
    }

    public Criterion(CriteriaType type, Object value, MatchType matchType) {
        this.type = type;
        this.value = value;
        this.matchType = matchType;
    }

    public CriteriaType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public MatchType getMatchType() {
        return matchType;
    }
}

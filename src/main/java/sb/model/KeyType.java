package sb.model;

import java.util.Arrays;
import java.util.List;

/**
 * The kind of a {@link Key}. Keys sort by the declaration order of their type first (KeyComparator),
 * so a registration key ranks above a trial key.
 */
public enum KeyType {
    /**
     * Declaration order ranks keys, so reordering or inserting constants changes which key wins.
     */
    TRIAL,
    REGISTRATION,
    BOOK,
    CONTENT,
    ASSOCIATION;

    public boolean isTrial() {
        return this == TRIAL;
    }

    public boolean isRegistration() {
        return this == REGISTRATION;
    }

    /** a trial or registration key */
    public boolean isRegistrationType() {
        return this == TRIAL || this == REGISTRATION;
    }

    public boolean isAssociation() {
        return this == ASSOCIATION;
    }

    public boolean isBookOrContent() {
        return this == BOOK || this == CONTENT;
    }

    public static List<KeyType> getTrialAndRegTypes() {
        // A new fixed-size list on each call; add and remove throw.
        return Arrays.asList(TRIAL, REGISTRATION);
    }
}

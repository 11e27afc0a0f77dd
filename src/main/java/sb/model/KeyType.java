package sb.model;

import java.util.Arrays;
import java.util.List;

/**
 * The kind of a {@link Key}. Keys sort by the declaration order of their type first (KeyComparator),
 * so a registration key ranks above a trial key.
 */
public enum KeyType {
    TRIAL,
    REGISTRATION,
    BOOK,
    CONTENT,
    ASSOCIATION;

    public boolean isTrial() {
        return this == TRIAL;
    }

    public static List<KeyType> getTrialAndRegTypes() {
        return Arrays.asList(TRIAL, REGISTRATION);
    }
}

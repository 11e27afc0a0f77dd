/*
 * Three permission levels, each mapped one-to-one to a stored int from 1 to 3, with a lookup back
 * from that int.
 */
package sb.model;

/**
 * How others may use a thingy. Stored as its legacy int value (1 to 3).
 */
public enum ObjectPermission {
    PUBLIC(1),
    CANNOT_OMIT(2),
    NO_DERIVATIVE(3);

    private final int legacyValue;

    private ObjectPermission(int legacyValue) {
        this.legacyValue = legacyValue;
    }

    public int getLegacyValue() {
        return legacyValue;
    }

    /**
     * A linear search over values(). Any int other than 1, 2 or 3 throws IllegalArgumentException
     * rather than returning null.
     */
    public static ObjectPermission getByLegacyValue(int value) {
        for (ObjectPermission permission : values()) {
            if (permission.legacyValue == value) {
                return permission;
            }
        }
        throw new IllegalArgumentException("Unknown permission: " + value);
    }

    public boolean isPublic() {
        return this == PUBLIC;
    }

    public boolean isCannotOmit() {
        return this == CANNOT_OMIT;
    }

    public boolean isNoDerivative() {
        return this == NO_DERIVATIVE;
    }
}

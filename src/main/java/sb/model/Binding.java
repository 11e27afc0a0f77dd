package sb.model;

/**
 * How the sheets of a book are bound. Stored through EnumUserType by constant name.
 */
public enum Binding {
    /**
     * The constant names are what is stored, so renaming one breaks reading stored rows.
     */
    SADDLE,
    PERFECT;
}

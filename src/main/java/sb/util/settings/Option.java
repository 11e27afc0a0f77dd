package sb.util.settings;

/**
 * One named preference value.
 */
public class Option {

    private final String name;
    /**
     * A null value is written without a value attribute and reads back as null.
     */
    private final String value;

    /**
     * @param value may be null (the preference is not set)
     */
    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

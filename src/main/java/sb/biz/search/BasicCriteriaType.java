package sb.biz.search;

/**
 * A criteria type matched against one book metadata property.
 */
public class BasicCriteriaType implements CriteriaType {
    private final String id;
    private final String property;

    public BasicCriteriaType(String id, String property) {
        this.id = id;
        // The property is a path such as "bookMetadata.topics".
        this.property = property;
    }

    public String getId() {
        return id;
    }

    public String getProperty() {
        return property;
    }
}

/*
 * Pairs a PageNumberType with a long id; both are set only by the constructor and never changed.
 */
package sb.util;

public class PageNumber
{
    private PageNumberType type;
    private long id;

    public PageNumber(PageNumberType type, long id) {
        this.type = type;
        this.id = id;
    }
    
    public PageNumberType getType() {
        return type;
    }
    
    public long getId() {
        return id;
    }
}

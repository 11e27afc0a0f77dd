/*
 * Import failure type under ImportException whose four constructors pass any reason and cause
 * straight to the superclass.
 */
package sb.exim;

public class PublishedDraftException extends ImportException {

    public PublishedDraftException() {
        super();
    }

    public PublishedDraftException(Exception ex) {
        super(ex);
    }

    public PublishedDraftException(String reason) {
        super(reason);
    }

    public PublishedDraftException(String reason, Exception ex) {
        super(reason, ex);
    }

}

package sb.biz.publish;

import sb.model.Selnovik;
import sb.util.updates.UpdateEvent;
import sb.util.updates.UpdateEvent.EventType;
import sb.util.updates.UpdateListener;

/**
 * Publishes a book: checks its metadata, asks the password and has the publishing server (url.publish)
 * check it, then uploads the book with it through {@link OnlinePublisher}.
 */
public class BookPublisher {

    public static final int TIMEOUT = 30000;

    /**
     * @throws ValidationException if the metadata is not fit for publishing, or (with the field
     *         NONE) when the password prompt was cancelled, or the server refused the password or
     *         did not take the book
     */
    public static void publish(Selnovik book) {
        // Throws before any network access if the metadata is unfit.
        PublishValidater.validate(book.getBookMetadata());
        OnlinePublisher publisher = new OnlinePublisher(null, TIMEOUT);
        publisher.setBook(book);
        // One-element arrays let the anonymous listener set flags this method reads afterwards.
        final boolean[] confirmed = new boolean[1];
        final boolean[] completed = new boolean[1];
        publisher.addListener(new UpdateListener() {
            public void updated(UpdateEvent evt) {
                if (evt.getType() == EventType.CONFIRM) {
                    confirmed[0] = true;
                } else if (evt.getType() == EventType.COMPLETED) {
                    completed[0] = true;
                }
            }
        });
        // the publisher starts in Mode.Check: it asks the password and has the server check it
        publisher.run();
        // The upload runs only after the server confirmed the password.
        if (confirmed[0]) {
            publisher.setMode(OnlinePublisher.Mode.Publish);
            publisher.run();
        }
        // Cancelling, a refused password and a failed upload all end here. The published date is
        // cleared so the book is not left marked as published.
        if (!completed[0]) {
            book.getBookMetadata().setPublishedDate(null);
            throw new ValidationException(ValidationException.NONE);
        }
    }
}

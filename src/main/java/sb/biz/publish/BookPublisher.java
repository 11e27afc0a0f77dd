package sb.biz.publish;

import sb.model.Selnovik;
import sb.util.updates.UpdateEvent;
import sb.util.updates.UpdateEvent.EventType;
import sb.util.updates.UpdateListener;

/**
 * Publishes a book: checks its metadata, then uploads it through {@link OnlinePublisher} to the
 * publishing server (url.publish).
 */
public class BookPublisher {

    public static final int TIMEOUT = 30000;

    /**
     * @throws ValidationException if the metadata is not fit for publishing, or (with the field
     *         NONE) when the server did not take the book
     */
    public static void publish(Selnovik book) {
        PublishValidater.validate(book.getBookMetadata());
        OnlinePublisher publisher = new OnlinePublisher(null, TIMEOUT);
        publisher.setBook(book);
        publisher.setMode(OnlinePublisher.Mode.Publish);
        final boolean[] completed = new boolean[1];
        publisher.addListener(new UpdateListener() {
            public void updated(UpdateEvent evt) {
                if (evt.getType() == EventType.COMPLETED) {
                    completed[0] = true;
                }
            }
        });
        publisher.run();
        if (!completed[0]) {
            book.getBookMetadata().setPublishedDate(null);
            throw new ValidationException(ValidationException.NONE);
        }
    }
}

package sb.biz.publish;

import sb.model.BookMetadata;

/**
 * Validate book's metadata before exporting.<br>
 * The book title has to be populated.
 */
public class PublishValidater {
	
	/**
	 * Validate book's metadata.
	 * 
	 * @param bm				book's metadata
	 * @throws sb.biz.publish.ValidationException	if the book title is empty.
	 */
	public static void validate(BookMetadata bm) {
		// Null, empty and whitespace-only titles are all rejected.
		if(bm.getTitle() == null || bm.getTitle().trim().length() == 0) {
			throw new ValidationException(ValidationException.BOOK_TITLE);
		}
	}
}

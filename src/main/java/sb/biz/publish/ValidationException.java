package sb.biz.publish;

/**
 * Exception is used to inidicate an invalid state of a model object.
 */
public class ValidationException extends IllegalStateException {
    /**
     * No specific field
     */
	public final static int NONE = -1;
    /**
     * Shell title is empty
     */
	public final static int SHELL_TITLE = 0;
    /**
     * Book author is empty
     */
	public final static int AUTHOR = 1;
    /**
     * Book title is empty
     */
	public final static int BOOK_TITLE = 2;
    /**
     * Language is empty
     */
	public final static int LOCALE_LANGUAGE = 3;
    /**
     * Topics is empty
     */
	public final static int TOPICS = 4;
    /**
     * Copyright holder is empty
     */
	public final static int COPYRIGHTHOLDER = 5;
    /**
     * Copyright year is empty
     */
	public final static int COPYRIGHTYEAR = 6;
    /**
     * License is empty
     */
	public final static int LICENSE = 7;

	/**
	 * Holds one of the constants above, but the constructor does not check the value. Because the
	 * class is an IllegalStateException, it is unchecked: validate needs no throws clause and
	 * callers are not forced to catch it.
	 */
	private final int invalidField;

    /**
     * Creates a ValidationException for the specified field.
     *
     * @param field the field which caused the exception (one of the ValidationException constants)
     * @see NONE
     * @see SHELL_TITLE
     * @see AUTHOR
     * @see BOOK_TITLE
     * @see LOCALE_LANGUAGE
     * @see TOPICS
     * @see COPYRIGHTHOLDER
     * @see COPYRIGHTYEAR
     */
	public ValidationException(int field) {
		// The field code is the only state. There is no detail message, so getMessage derives the
		// text from the code.
		invalidField = field;
	}

    /**
     * Returns the constant value of the invalid field.
     *
     * @return int the invalid field
     * @see NONE
     * @see SHELL_TITLE
     * @see AUTHOR
     * @see BOOK_TITLE
     * @see LOCALE_LANGUAGE
     * @see TOPICS
     * @see COPYRIGHTHOLDER
     * @see COPYRIGHTYEAR
     */
	public int invalidField() {
		return invalidField;
	}

    /**
     * Returns the exception description
     *
     * @return String the detail message for this exception
     */
	@Override
    public String getMessage() {
		// NONE, LICENSE and any unlisted value have no case, so getMessage returns null for them.
		String message = null;
		switch(invalidField) {
			case SHELL_TITLE: message = "Shell title is empty"; break;
			case AUTHOR: message = "Book author is empty"; break;
			case BOOK_TITLE: message = "Book title is empty"; break;
			case LOCALE_LANGUAGE: message = "Language is empty"; break;
			case TOPICS: message = "Topics is empty"; break;
			case COPYRIGHTHOLDER: message = "Copyright holder is empty"; break;
			case COPYRIGHTYEAR: message = "Copyright year is empty"; break;
		}
		return message;
	}
}

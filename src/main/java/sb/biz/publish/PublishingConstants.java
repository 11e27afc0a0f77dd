/*
 * Names and values shared by the publish client and server: request header names, command values,
 * reply tokens matched line by line, and the marker bytes appended to a cancelled upload.
 */
package sb.biz.publish;

public interface PublishingConstants {
	final static String METHOD_GET = "GET";
	final static String METHOD_POST = "POST";

	final static String RESULT_CONFIRMED = "confirmed";
	final static String RESULT_COMPLETED = "completed";
	/**
	 * Compared with equals, so the line must match exactly, colon included; the confirmed token is
	 * matched only as a prefix.
	 */
	final static String RESULT_ERROR = "ERROR:";

	final static String CONTENT_LENGTH = "Content-Length";
	final static String CONTENT_TYPE = "Content-Type";
	final static String COMMAND = "do";
	final static String  CANCEL = "cancel";
	final static String  UPLOAD = "upload";
	final static String  CHECK = "check";
	final static String  LAST = "last";
	final static String LOGIN = "login";
	final static String PASSWORD = "password";
	final static String  BOOK_ID = "book_id";
	final static String PARENT_ID = "parent_id";
	final static String SEF_TITLE = "sef_title";
	final static String SEF_NAME = "sef_name";
	final static String USED_FONTS = "used_fonts";
	final static String MIMETYPE_OCTET = "application/octet-stream";
	final static String UNRECOGNOZED_REQUEST = "Unrecognozed request";
	/**
	 * Written after a partial upload body when the user cancels.
	 */
	final static byte[] CANCEL_FLAG = new byte[] {99, 43, 97, 43, 110, 43, 99, 43, 101, 43, 108};
	final static String MISSING_FONTS = "MISSING_FONTS";
}

/*
 * Names the kinds of content a transfer can carry, one constant each.
 */
package sb.datatransfer;

public enum TransferType {

	TEXT,

	PICTURE,

	AUDIO,

	VIDEO,

	PAGE,

	IDEA,

	LINE,

	OVAL,

	RECT

}

package sb.exim;

import java.util.Map;

import org.xml.sax.ContentHandler;

import sb.model.BookMetadata;
import sb.model.Thingy;

/**
 * Reads a book's XML entry of a SEF file of one format version into the model.
 */
public interface BookImportHandler extends ContentHandler {

	/**
	 * The SEF format version this handler reads.
	 */
	int getVersion();

	/** The metadata (already stored) of the books the XML may name, by book code. */
	void setBackingMetadata(Map<String, BookMetadata> metadatas);

	/** After a parse: holds the book read. */
	ImportMapper getMapper();

	/** After a parse: the data hash of each thingy read. */
	Map<Thingy, String> getHashValues();
}

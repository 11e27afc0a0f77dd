/*
 * SAX callbacks build nodes on a stack: startElement pushes one per node element and characters
 * gathers text. endElement pops the node and adds it to its parent, or passes the outermost one to
 * the mapper. setBackingMetadata must come before a parse, since startDocument gives that metadata
 * to the fresh mapper.
 */
package sb.exim;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import sb.model.BookMetadata;
import sb.model.Thingy;

/**
 * Collects the book's XML into a tree of ImportMapper nodes and has the version's mapper build the
 * book from it at the end of the "book" element. Handlers are reused; each parse starts afresh.
 */
public abstract class BookImportHandlerImpl extends DefaultHandler implements BookImportHandler {

	private Map<String, BookMetadata> backingMetadata;
	private ImportMapper mapper;
	private final Deque<ImportMapper.Node> nodes = new ArrayDeque<ImportMapper.Node>();
	private final StringBuilder text = new StringBuilder();

	protected abstract ImportMapper createMapper();

	public void setBackingMetadata(Map<String, BookMetadata> metadatas) {
		backingMetadata = metadatas;
	}

	public ImportMapper getMapper() {
		return mapper;
	}

	public Map<Thingy, String> getHashValues() {
		// The mapper is null until the first parse begins, so this call needs one first.
		return mapper.getHashValues();
	}

	@Override
	public void startDocument() {
		mapper = createMapper();
		mapper.setBackingMetadata(backingMetadata);
		nodes.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Text is cleared at each start and end, so a node keeps only the text after its last
		// child closed.
		text.setLength(0);
		if (ImportMapper.isNode(qName)) {
			nodes.push(new ImportMapper.Node(qName, atts));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (ImportMapper.isNode(qName)) {
			ImportMapper.Node node = nodes.pop();
			node.values.put(qName, text.toString());
			if (nodes.isEmpty()) {
				mapper.map(node);
			} else {
				nodes.peek().children.add(node);
			}
		} else if (!ImportMapper.isGroup(qName) && !nodes.isEmpty()) {
			// A leaf element becomes a value of the nearest open node. Group elements and leaves
			// outside any node are dropped.
			nodes.peek().values.put(qName, text.toString());
		}
		text.setLength(0);
	}
}

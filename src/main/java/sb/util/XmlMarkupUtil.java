/*
 * Turns markup strings into SBDocument instances with one shared SBEditorKit and queries the
 * elements carrying a given markup attribute. Each query method parses its input afresh through
 * parseDocument. writeMarkup serializes a document back through the same kit, and escape replaces
 * the three markup-significant characters in plain text.
 */
package sb.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;

import org.apache.log4j.Logger;

import sb.biz.BizException;

public class XmlMarkupUtil {
	
	/**
	 * One kit instance serves every static call.
	 */
	private static final EditorKit kit = new SBEditorKit(); 

	/**
	 * One string per matching element; elements whose text cannot be read are skipped.
	 */
	public static Collection<String> getWordsWithAttribute(String xmlString, Object xmlMarkupType) {
		Collection<String> result = new LinkedList<String>();
		
		SBDocument doc = parseDocument(xmlString);
		
		for (Element element : doc.getElementsWithAttr(xmlMarkupType)) {
			try {
				result.add(doc.getTextForTextItem(element));
			} catch (BadLocationException e) {}
		}
	
		return result;
	}

	
	/**
	 * Null parses as empty; read failures are only logged at debug level, so callers always get a
	 * document, possibly empty or partly filled.
	 */
	public static SBDocument parseDocument(String xmlString) {
		Reader r = new StringReader(xmlString == null ? "" : xmlString);
		SBDocument doc = (SBDocument) kit.createDefaultDocument();
		try {
			kit.read(r, doc, 0);
		} catch (Exception e) {
			Logger.getLogger(XmlMarkupUtil.class).debug("", e);
		}

		return doc;
	}
	
	public static Collection<Element> getElementsWithAttr(String xmlString, Object xmlMarkupType) {
		SBDocument doc = parseDocument(xmlString);
		
		return doc.getElementsWithAttr(xmlMarkupType);
	}

	/**
	 * True on the first marked element whose text equals searchText ignoring case.
	 */
	public static boolean searchXmlForMarkedText(Object xmlMarkupType, String xmlString, String searchText) {
		SBDocument doc = parseDocument(xmlString);
		
		for (Element element : doc.getElementsWithAttr(xmlMarkupType)) {
			try {
				String value = doc.getTextForTextItem(element);
				if (!value.equalsIgnoreCase(searchText)) {
					continue;
				} else {
					return true;
				}
			} catch (BadLocationException e) {}
		}
	
		return false;
	}
	
	/**
	 * Serializes the full range; I/O and location errors are rethrown as BizException.
	 */
	public static String writeMarkup(Document doc) {
		StringWriter sw = new StringWriter();
		int endpos = doc.getLength();
		try {
			kit.write(sw, doc, 0, endpos);
		} catch(IOException e) {
			throw new BizException(e);
		} catch (BadLocationException e) {
			throw new BizException(e);
		}
		
		return sw.toString();
	}

	/**
	 * Only '<', '>' and '&' are replaced; quotes pass through.
	 */
	public static String escape(String text) {
		StringBuffer sb = new StringBuffer();
		// A null input produces the escaped literal "&lt;null&gt;".
		if(text == null)
			text = "<null>";
		for(int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			if(ch == '<')
				sb.append("&lt;");
			else if(ch == '>')
				sb.append("&gt;");
			else if(ch == '&')
				sb.append("&amp;");
			else
				sb.append(ch);
		}
		return sb.toString();
	}
	
}

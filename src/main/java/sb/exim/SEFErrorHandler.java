package sb.exim;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Logs warnings of the SEF XML parser; errors (DTD violations when validating) and fatal errors
 * stop the parse.
 */
public class SEFErrorHandler implements ErrorHandler {

	public void warning(SAXParseException e) {
		// Warnings are only logged, and the parse goes on.
		Logger.getLogger(getClass()).warn(e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException {
		// Rethrowing makes recoverable errors, such as DTD violations, end the parse as fatal ones
		// do.
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}

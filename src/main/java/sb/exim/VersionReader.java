/*
 * RDF statement handler that keeps the integer label of any statement whose predicate local name
 * is "fileVersion". The last match wins, and the version is 0 if none is seen.
 */
package sb.exim;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.StatementHandler;
import org.openrdf.rio.StatementHandlerException;

/**
 * Reads SEF file version
 *
 */
public class VersionReader implements StatementHandler {
	private int version;
	public void handleStatement(Resource subj, URI pred, Value obj)	throws StatementHandlerException {
		if (pred.getLocalName().equals("fileVersion")) {
			version=new Integer(((Literal) obj).getLabel());
		}
	}

	public int getVersion() {
		return version;
	}
}

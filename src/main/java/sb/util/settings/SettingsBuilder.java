/*
 * Turns preference groups into a DOM document and, acting as a SAX handler, turns such a document
 * back into Group objects. createSettingsDoc writes each group's Option and ColumnSetting entries.
 * During a parse, startDocument resets the results, and startElement then builds the groups into
 * the list that getSettings returns. resolveEntity supplies the DTD text directly, error rethrows
 * parse errors so that a file which breaks the DTD ends the parse, and warnings are only logged.
 */
package sb.util.settings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import sb.model.ColumnSetting;

/**
 * Writes preference groups as XML and builds them back from it:
 * <pre>
 * &lt;preferences&gt;
 *   &lt;group name="Language"&gt;&lt;option name="lang" value="en"/&gt;...&lt;/group&gt;
 *   &lt;group name="LBColumns"&gt;&lt;column name="Title" width="120" position="0"/&gt;...&lt;/group&gt;
 * &lt;/preferences&gt;
 * </pre>
 * The document type (at {@link Settings#DTD_URL}) is given from here, not fetched; a file
 * that doesn't follow it is refused.
 */
public class SettingsBuilder extends DefaultHandler {

    /**
     * The value attribute of option is #IMPLIED to match a null Option value: createSettingsDoc
     * leaves the attribute out, and on parsing getValue("value") returns null. The width and
     * position attributes of column are required.
     */
    static final String DTD =
            "<!ELEMENT preferences (group*)>"
            + "<!ELEMENT group ((option|column)*)>"
            + "<!ATTLIST group name CDATA #REQUIRED>"
            + "<!ELEMENT option EMPTY>"
            + "<!ATTLIST option name CDATA #REQUIRED value CDATA #IMPLIED>"
            + "<!ELEMENT column EMPTY>"
            + "<!ATTLIST column name CDATA #REQUIRED width CDATA #REQUIRED position CDATA #REQUIRED>";

    private List<Group> settings = new ArrayList<Group>();
    private Group current;

    /**
     * The groups read by the last parse; all are selected.
     */
    public List<Group> getSettings() {
        return settings;
    }

    public Document createSettingsDoc(List<Group> groups) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = doc.createElement("preferences");
        doc.appendChild(root);
        for (Group group : groups) {
            Element g = doc.createElement("group");
            g.setAttribute("name", group.getValue().name());
            root.appendChild(g);
            // Entries that are neither Option nor ColumnSetting are skipped without a trace in the
            // output.
            for (Object data : group.getOptions()) {
                if (data instanceof Option) {
                    Option option = (Option) data;
                    Element o = doc.createElement("option");
                    o.setAttribute("name", option.getName());
                    if (option.getValue() != null) {
                        o.setAttribute("value", option.getValue());
                    }
                    g.appendChild(o);
                } else if (data instanceof ColumnSetting) {
                    ColumnSetting column = (ColumnSetting) data;
                    Element c = doc.createElement("column");
                    c.setAttribute("name", column.getName());
                    c.setAttribute("width", String.valueOf(column.getWidth()));
                    c.setAttribute("position", String.valueOf(column.getPosition()));
                    g.appendChild(c);
                }
            }
        }
        return doc;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        // Any other system id gets an empty entity, so the parser opens no connection or file for
        // an external reference.
        if (Settings.DTD_URL.equals(systemId)) {
            return new InputSource(new StringReader(DTD));
        }
        // nothing else is fetched
        return new InputSource(new StringReader(""));
    }

    public void startDocument() {
        // Each parse starts a fresh list, so one builder can parse again without mixing results,
        // and a list already returned by getSettings keeps its contents.
        settings = new ArrayList<Group>();
        current = null;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if ("group".equals(qName)) {
            try {
                // The name must equal a SettingsGroup constant exactly, including case, such as
                // "LBColumns"; an unknown name such as "Colors" ends the parse. Every parsed group
                // starts out selected.
                current = new Group(SettingsGroup.valueOf(atts.getValue("name")), true);
            } catch (IllegalArgumentException e) {
                throw new SAXException("Unknown preferences group " + atts.getValue("name"));
            }
            settings.add(current);
        } else if ("option".equals(qName)) {
            // Options and columns are added to the group that was opened last.
            current.getOptions().add(new Option(atts.getValue("name"), atts.getValue("value")));
        } else if ("column".equals(qName)) {
            try {
                // A width such as "12px" fails parseInt and is rethrown as SAXException, which
                // ends the parse.
                current.getOptions().add(new ColumnSetting(atts.getValue("name"),
                        Integer.parseInt(atts.getValue("width")), Integer.parseInt(atts.getValue("position"))));
            } catch (NumberFormatException e) {
                throw new SAXException(e);
            }
        }
    }

    public void warning(SAXParseException e) {
        Logger.getLogger(SettingsBuilder.class).warn("", e);
    }

    /**
     * Rethrowing recoverable errors, validity errors among them, stops the parse at the first one
     * instead of letting it go on.
     */
    public void error(SAXParseException e) throws SAXException {
        throw e;
    }
}

/*
 * Converts customization XML to a model and back. As a SAX handler it turns the document into a
 * list of MenuData entries: toolbars and top-level menus, with nested menus, items and buttons
 * hung under them. Parsing state is result, currentTarget (where items and buttons go) and the
 * controls stack of open menu elements. The create* methods walk such a list and build DOM
 * documents: everything, toolbars only, or top-level menus only, all through the recursive
 * fillControls. The DTD is always loaded from the classpath, and parse errors are rethrown so an
 * invalid document aborts parsing.
 */
package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.ControlData;
import ijg.swing.floatingtoolbar.config.MenuData;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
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

/**
 * SAX handler for customization DOM model.
 * 
 */
class CustomizationBuilder extends DefaultHandler {

    // DTD
    protected static final String CUSTOMIZATION = "customization_1_0.dtd";
    
    // tags
    public static final String NODE_APPLICATION = "application";
    public static final String NODE_TOOLBAR = "toolbar";
    public static final String NODE_MENU = "menu";
    public static final String NODE_ITEM = "item";
    public static final String NODE_BUTTON = "button";

    // attributes
    public static final String ATTR_ID = "id";
    /**
     * Toolbar index and row go through Integer.parseInt, so they must be present on every toolbar;
     * absent boolean attributes read as false.
     */
    public static final String ATTR_PARENT = "parent";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_SYSTEM = "system";
    public static final String ATTR_LOCKED = "locked";
    public static final String ATTR_TEXT = "text";
    public static final String ATTR_IMAGE = "image";
    public static final String ATTR_VISIBLE = "visible";
    public static final String ATTR_CHECKABLE = "checkable";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_PLACE = "place";
    public static final String ATTR_TOOLTIP = "tooltip";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_ROW = "row";
    
    // fields
    private List<MenuData> result = new LinkedList<MenuData>();
    /**
     * Container that item and button elements are added to: the latest toolbar, or the innermost
     * open menu.
     */
    private MenuData currentTarget;
    /**
     * Open menu elements only; toolbars are never pushed, so a menu directly inside a toolbar is
     * treated as top-level when no menu is open.
     */
    private Stack<ConfigEntity> controls = new Stack<ConfigEntity>();
    
    /**
     * Left null when the factory cannot supply a builder; the error is only logged.
     */
    protected DocumentBuilder documentBuilder;
    
    CustomizationBuilder() {
        try {
            documentBuilder = 
                DocumentBuilderFactory.newInstance().newDocumentBuilder();    
        } catch (ParserConfigurationException e) {
            Logger.getRootLogger().error("", e);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // Clearing here lets one instance parse several documents, each giving a fresh result.
        result.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
        if (qName.equals(NODE_TOOLBAR)) {
            ToolbarData toolbarData = new ToolbarData();
            
            // Boolean.valueOf(null) is false, while Integer.parseInt(null) throws
            // NumberFormatException, which aborts the parse.
            toolbarData.setId(attributes.getValue(ATTR_ID));
            toolbarData.setName(attributes.getValue(ATTR_NAME));
            toolbarData.setVisible(Boolean.valueOf(
                attributes.getValue(ATTR_VISIBLE)));
            toolbarData.setSystem(Boolean.valueOf(
                attributes.getValue(ATTR_SYSTEM)));
            toolbarData.setIndex(Integer.parseInt(
                attributes.getValue(ATTR_INDEX)));
            toolbarData.setLocked(Boolean.valueOf(
                attributes.getValue(ATTR_LOCKED)));
            toolbarData.setPlace(attributes.getValue(ATTR_PLACE));
            toolbarData.setRow(Integer.parseInt(attributes.getValue(ATTR_ROW)));
            
            // A toolbar is always top-level: it becomes the target and is appended to result
            // directly.
            currentTarget = toolbarData;
            result.add(currentTarget);
        } else if (qName.equals(NODE_MENU)) {
            currentTarget = new MenuData();
            currentTarget.setId(attributes.getValue(ATTR_ID));
            currentTarget.setParentId(attributes.getValue(ATTR_PARENT));
            currentTarget.setName(attributes.getValue(ATTR_NAME));
            currentTarget.setText(attributes.getValue(ATTR_TEXT));
            currentTarget.setVisible(Boolean.valueOf(
                attributes.getValue(ATTR_VISIBLE)));
            currentTarget.setSystem(Boolean.valueOf(
                attributes.getValue(ATTR_SYSTEM)));

            // With a menu already open the new one is nested: e.g. parent text "File" and name
            // "Recent" give text "File | Recent", replacing the text attribute, and it goes into
            // the parent's controls instead of result.
            ConfigEntity parent = controls.isEmpty() ? null :
                controls.peek();
            if (parent == null) {
                result.add(currentTarget);
            } else {
                currentTarget.setText(parent.getText() + " | " + 
                    currentTarget.getName());
                parent.getControls().add(currentTarget);
            }
            
            // Pushed so its own items, buttons and submenus attach to it until its end tag.
            controls.push(currentTarget);
        } else if (qName.equals(NODE_ITEM)) {
            ControlData data =
                new ControlData(attributes.getValue(ATTR_ID), ControlData.Type.Item);
            data.setName(attributes.getValue(ATTR_NAME));
            data.setText(attributes.getValue(ATTR_TEXT));
            data.setTooltip(attributes.getValue(ATTR_TOOLTIP));
            data.setDescription(attributes.getValue(ATTR_DESCRIPTION));
            data.setVisible(Boolean.parseBoolean(
                attributes.getValue(ATTR_VISIBLE)));
            data.setCheckable(Boolean.parseBoolean(
                attributes.getValue(ATTR_CHECKABLE)));
            // Needs a preceding toolbar or menu element, since currentTarget is null before the
            // first one.
            currentTarget.getControls().add(data);
        } else if (qName.equals(NODE_BUTTON)) {
            ControlData data =
                new ControlData(attributes.getValue(ATTR_ID), ControlData.Type.Button);
            data.setName(attributes.getValue(ATTR_NAME));
            data.setText(attributes.getValue(ATTR_TEXT));
            data.setTooltip(attributes.getValue(ATTR_TOOLTIP));
            data.setDescription(attributes.getValue(ATTR_DESCRIPTION));
            data.setVisible(Boolean.parseBoolean(
                attributes.getValue(ATTR_VISIBLE)));
            data.setImagePath(attributes.getValue(ATTR_IMAGE));
            currentTarget.getControls().add(data);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        // Closing a menu restores its parent as target; after the last menu is popped
        // currentTarget keeps pointing at the closed top-level menu.
        if (qName.equals(NODE_MENU) && controls.size() > 0) {
            controls.pop();
            if (controls.size() > 0) {
                currentTarget = (MenuData) controls.peek();
            }
        }
    }

    /**
     * Resolve DTD location. 
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws IOException, SAXException {
        // Every external entity, whatever its IDs, resolves to the bundled DTD; the system id is
        // set for resolving any relative references inside it.
        InputStream inStream = getClass().getClassLoader().getResourceAsStream(
            CUSTOMIZATION);
        
        InputSource src = new InputSource(inStream);
        src.setSystemId("http://www.northwind.example/dtd/" + CUSTOMIZATION);
        return src;
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // The default handler ignores recoverable errors such as validity violations; rethrowing
        // makes them stop the parse.
        throw e;
    }

    /**
     * Return result of parsing.
     * 
     * @return result of parsing.
     */
    public List<MenuData> getResult() {
        // The live list, which the next startDocument clears.
        return result;
    }

    /**
     * Builds a DOM document with all menus and toolbars.
     * 
     * @param groups data model
     * @return DOM Document
     */
    protected Document createDoc(List<MenuData> groups) {
        // Writes every entry in list order; menus get a parent attribute only when one is set,
        // toolbars also get index, place, locked and row.
        Document document = documentBuilder.newDocument();
        Element appl = document.createElement(NODE_APPLICATION);
        for (MenuData target : groups) {
            Element groupNode;
            if (target instanceof ToolbarData) {
                groupNode = document.createElement(NODE_TOOLBAR);
                groupNode.setAttribute(ATTR_ID, target.getId());
                groupNode.setAttribute(ATTR_NAME, target.getName());
                groupNode.setAttribute(ATTR_VISIBLE, 
                    Boolean.toString(target.isVisible()));
                groupNode.setAttribute(ATTR_SYSTEM, 
                    Boolean.toString(target.isSystem()));
                groupNode.setAttribute(ATTR_INDEX, 
                    Integer.toString(target.getIndex()));
                groupNode.setAttribute(ATTR_PLACE, 
                    ((ToolbarData)target).getPlace().toString());
                groupNode.setAttribute(ATTR_LOCKED, 
                    Boolean.toString(((ToolbarData)target).isLocked()));
                groupNode.setAttribute(ATTR_ROW,
                    Integer.toString(((ToolbarData)target).getRow()));
            } else {
                groupNode = document.createElement(NODE_MENU);
                groupNode.setAttribute(ATTR_ID, target.getId());
                if (target.getParentId() != null) {
                    groupNode.setAttribute(ATTR_PARENT, target.getParentId());
                }
                groupNode.setAttribute(ATTR_NAME, target.getName());
                groupNode.setAttribute(ATTR_TEXT, target.getText());
                groupNode.setAttribute(ATTR_VISIBLE, 
                    Boolean.toString(target.isVisible()));
                groupNode.setAttribute(ATTR_SYSTEM, 
                    Boolean.toString(target.isSystem()));
            }
            fillControls(document, groupNode, target.getControls());
            appl.appendChild(groupNode);
        }

        document.appendChild(appl);

        return document;
    }

    /**
     * Builds a DOM document with all toolbars.
     * 
     * @param groups data model
     * @return DOM Document
     */
    protected Document createToolbars(List<MenuData> groups) {
        // Same toolbar attributes as createDoc, but menus are skipped entirely.
        Document document = documentBuilder.newDocument();
        Element appl = document.createElement(NODE_APPLICATION);
        for (MenuData target : groups) {
            if (target instanceof ToolbarData) {
                Element groupNode = document.createElement(NODE_TOOLBAR);
                groupNode.setAttribute(ATTR_ID, target.getId());
                groupNode.setAttribute(ATTR_NAME, target.getName());
                groupNode.setAttribute(ATTR_VISIBLE, 
                    Boolean.toString(target.isVisible()));
                groupNode.setAttribute(ATTR_SYSTEM, 
                    Boolean.toString(target.isSystem()));
                groupNode.setAttribute(ATTR_INDEX, 
                    Integer.toString(target.getIndex()));
                groupNode.setAttribute(ATTR_PLACE, 
                    ((ToolbarData)target).getPlace().toString());
                groupNode.setAttribute(ATTR_LOCKED, 
                    Boolean.toString(((ToolbarData)target).isLocked()));
                groupNode.setAttribute(ATTR_ROW,
                    Integer.toString(((ToolbarData)target).getRow()));

                fillControls(document, groupNode, target.getControls());

                appl.appendChild(groupNode);
            }
        }
        document.appendChild(appl);

        return document;
    }
    
    /**
     * Builds a DOM document with all top-level menus.
     * 
     * @param groups data model
     * @return DOM Document
     */
    protected Document createMenus(List<MenuData> groups) {
        // Keeps only non-toolbar entries without a parent id, and writes them with their stored
        // text.
        Document document = documentBuilder.newDocument();
        Element appl = document.createElement(NODE_APPLICATION);
        for (MenuData target : groups) {
            if (!(target instanceof ToolbarData) 
                && target.getParentId() == null) {
                Element groupNode = document.createElement(NODE_MENU);
                groupNode.setAttribute(ATTR_ID, target.getId());
                groupNode.setAttribute(ATTR_NAME, target.getName());
                groupNode.setAttribute(ATTR_TEXT, target.getText());
                groupNode.setAttribute(ATTR_VISIBLE, 
                    Boolean.toString(target.isVisible()));
                groupNode.setAttribute(ATTR_SYSTEM, 
                    Boolean.toString(target.isSystem()));
                fillControls(document, groupNode, target.getControls());

                appl.appendChild(groupNode);
            }
        }
        document.appendChild(appl);

        return document;
    }

    /**
     * Fill DOM node with controls.
     * 
     * @param document XML document.
     * @param groupNode root node
     * @param controls list of controls
     */
    protected static void fillControls(Document document, Element groupNode, 
        List<? extends ConfigEntity> controls) {
        // Recurses into nested menus. Their text attribute is not written, because parsing derives
        // it again from parent text and name. Any entry that is not a MenuData must be a
        // ControlData. Buttons carry image, items carry checkable.
        Element node;
        for (ConfigEntity object : controls) {
            if (object instanceof MenuData) {
                MenuData menu = (MenuData) object;
                node = document.createElement(NODE_MENU);
                node.setAttribute(ATTR_ID, object.getId());
                node.setAttribute(ATTR_NAME, menu.getName());
                node.setAttribute(ATTR_VISIBLE, 
                    Boolean.toString(menu.isVisible()));
                node.setAttribute(ATTR_SYSTEM, 
                    Boolean.toString(menu.isSystem()));
                fillControls(document, node, menu.getControls());
                if (menu.getParentId() != null) {
                    node.setAttribute(ATTR_PARENT, menu.getParentId());
                }
            } else {
                ControlData control = (ControlData) object;
                if (control.getType().equals(ControlData.Type.Button)) {
                    node = document.createElement(NODE_BUTTON);
                    node.setAttribute(ATTR_ID, control.getId());
                    node.setAttribute(ATTR_NAME, control.getName());
                    node.setAttribute(ATTR_TEXT, control.getText());
                    node.setAttribute(ATTR_TOOLTIP, control.getTooltip());
                    node.setAttribute(ATTR_DESCRIPTION, control.getDescription());
                    node.setAttribute(ATTR_IMAGE, control.getImagePath());
                    node.setAttribute(ATTR_VISIBLE, 
                        Boolean.toString(control.isVisible()));
                } else {
                    node = document.createElement(NODE_ITEM);
                    node.setAttribute(ATTR_ID, object.getId());
                    node.setAttribute(ATTR_NAME, object.getName());
                    node.setAttribute(ATTR_TEXT, control.getText());
                    node.setAttribute(ATTR_TOOLTIP, control.getTooltip());
                    node.setAttribute(ATTR_DESCRIPTION, control.getDescription());
                    node.setAttribute(ATTR_VISIBLE, 
                        Boolean.toString(control.isVisible()));
                    node.setAttribute(ATTR_CHECKABLE, 
                        Boolean.toString(control.isCheckable()));
                }
            }
            groupNode.appendChild(node);
        }        
    }
}

/*
 * Declares the data flavors shared by the transfer code. Object-reference flavors carry page items
 * and text items within one running JVM, a content-type flavor names the transfer type and a text
 * flavor carries sbml. The remaining flavors are for html, rtf, pict image and URI-list data
 * coming from other applications.
 */
package sb.datatransfer;

import java.awt.datatransfer.DataFlavor;

public class SBDataFlavor extends DataFlavor {
    
    //------------------------------------------------------------------------
    // Custom Data Flavors
    //------------------------------------------------------------------------
    
    public static final DataFlavor pageItemFlavor = new DataFlavor(
        "application/x-java-jvm-local-objectref;class=sb.model.PageItem", 
            "Internal content for PageItem");
    
    /**
     * This flavor and textItemsFlavor differ only by representation class; DataFlavor equality
     * compares the MIME type and that class.
     */
    public static final DataFlavor pageItemsFlavor = new DataFlavor(
        "application/x-java-jvm-local-objectref;class=java.util.Collection", 
            "Internal content for multiple PageItems");
    
    public static final DataFlavor textItemsFlavor = new DataFlavor(
        "application/x-java-jvm-local-objectref;class=java.util.List",
            "Internal content for multiple TextItems");
    
    public static final DataFlavor objectTypeFlavor = new DataFlavor("text/contentType;class=sb.datatransfer.TransferType", 
            "OBJECTTYPE");  
    
    public static final DataFlavor sbmlFlavor = new DataFlavor("text/sbml;class=java.lang.String", "Textbox sbml content");
    
    //------------------------------------------------------------------------
    // Other DataFlavors
    //------------------------------------------------------------------------
    
    public static final DataFlavor htmlFlavor = new DataFlavor("text/html;class=java.lang.String", "External html content");
    
    /**
     * No class parameter is given, so the representation class is the default InputStream.
     */
    public static final DataFlavor rtfFlavor = new DataFlavor("text/rtf", "External rtf content");
    
    public static final DataFlavor ximageFlavor = new DataFlavor("image/x-pict;class=java.io.InputStream", "External image");

    /**
     * One of the flavors SBKTransferHandler.canImport accepts.
     */
    public static final DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", "URI references list");
    
}

/*
 * Keeps the application's own clipboard items in a list beside the system clipboard, and puts a
 * matching entry on the system clipboard so that this instance becomes its owner. setContents
 * appends to the private list and pushes a system-friendly form or an empty string. lostOwnership,
 * called when another application takes the system clipboard, clears the owner flag, which is set
 * only through setOwner. getContents(Object) answers from the private list only while that flag is
 * set and otherwise reads the system clipboard. Listeners hear of gained and lost ownership in the
 * order they were added.
 */
package sb.datatransfer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import sb.datatransfer.event.ClipboardListener;
import sb.datatransfer.transferable.ImageboxTransferable;
import sb.datatransfer.transferable.MultiTransferable;
import sb.datatransfer.transferable.SBTransferable;
import sb.datatransfer.transferable.TextboxTransferable;

public class SBClipboard extends Clipboard implements ClipboardOwner {

    /**
     * Bound once in the constructor to the platform clipboard.
     */
    protected Clipboard systemClipboard;
    
    /** Most recent contents of the SB clipboard */
    protected List<Transferable> privateContents = new LinkedList<Transferable>();
    
    /** Indicates whether this clipboard current owns the system clipboard */
    protected boolean owner;
    
    /** Singleton instance of this class */
    protected static final SBClipboard clipboard = new SBClipboard();
    
    /** ClipboardListeners attached to this clipboard */
    protected Set<ClipboardListener> listeners = new LinkedHashSet<ClipboardListener>(0);
    
    /** Obtains the singleton instance of the SBClipboard */
    public static SBClipboard getInstance() {
        return clipboard;
    }
    
    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    
    /**
     * Initializes the SBClipboard and binds it to the system clipboard.
     */
    private SBClipboard() {
        // The singleton is created when the class loads, so the system clipboard is fetched at
        // that point.
        super("SBClipboard");
        systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    
    //------------------------------------------------------------------------
    // Contents
    //------------------------------------------------------------------------
    
    /**
     * Returns the private contents of the clipboard.
     */
    public synchronized List<Transferable> getContents() {
        // Returns the live list itself, so callers see later additions and can change it.
        return privateContents;
                
    }

    /**
     * <p>Returns the private contents of the clipboard if they are owned by the
     * clipboard. Otherwise, returns the data from the system clipboard.
     * 
     * <p>Returns the sbml item, or else the starting item, of the private
     * contents if the parameter is null.
     */
    public synchronized Transferable getContents(final Object requestedDataFlavor) {
        // While the owner flag is off, every request is answered by the system clipboard whatever
        // the flavor.
        if(owner) {
            Transferable xfer = null;
            if(requestedDataFlavor == null) {
                // With no flavor requested, the first entry offering sbml wins, else the oldest
                // entry; an empty list falls through and returns null.
                if(privateContents.size() > 0) {
                    for(Transferable t : privateContents) {
                        if(t.isDataFlavorSupported(SBDataFlavor.sbmlFlavor)) {
                            xfer = t;
                            break;
                        }
                    }
                    if(xfer == null)
                        xfer = privateContents.get(0);
                    return xfer;
                }
            }
            else if(requestedDataFlavor.equals(DataFlavor.imageFlavor) ||
                    requestedDataFlavor.equals(DataFlavor.javaFileListFlavor)) {
                return systemClipboard.getContents(null);
                }
            else {
                // look for the data flavor among all the current contents
                for(Transferable t : privateContents) {
                    for(final DataFlavor flavor : t.getTransferDataFlavors()) {
                        if(flavor.equals(requestedDataFlavor)) {
                            xfer = t;
                            break;
                        }
                    }
                }
            }
            return xfer;
        }
        else {
            return systemClipboard.getContents(null);
        }
    }

    public void setContents(final Transferable t) {
        // Entries accumulate and are never replaced here; clearContents empties the list.
        privateContents.add(t);
        // Image and text boxes put their system-clipboard form on the system clipboard, while
        // multi and SB transferables put an empty string there so this instance still takes
        // ownership. Any other transferable leaves the system clipboard untouched, yet listeners
        // are still told that ownership was gained.
        if(t instanceof ImageboxTransferable) {
            systemClipboard.setContents(
                ((ImageboxTransferable)t).getTransferableForSystemClipboard(), this);
        }
        else if(t instanceof TextboxTransferable) {
            systemClipboard.setContents(
                ((TextboxTransferable)t).getTransferableForSystemClipboard(), this);
        }
        else if(t instanceof MultiTransferable || t instanceof SBTransferable) {
            systemClipboard.setContents(new StringSelection(""), this);
        }
        // The owner flag is not changed here; callers use setOwner for that.
        fireOwnershipGained();
    }

    /**
     * Collects the flavors of all entries in list order, keeping duplicates; an empty list gives
     * an empty result.
     */
    public List<DataFlavor> getContentFlavors() {
        List<DataFlavor> flavors = new LinkedList<DataFlavor>();
        if(privateContents != null && privateContents.size() != 0) {
            for(Transferable t : privateContents) {
                flavors.addAll(Arrays.asList(t.getTransferDataFlavors()));
            }
        }
        return flavors; 
    }
    
    //------------------------------------------------------------------------
    // Other methods 
    //------------------------------------------------------------------------
    
    public Clipboard getSystemClipboard() {
        return systemClipboard;
    }
    
    
    /**
     * Sets whether the owner of the clipboard is SBClipboard or not
     * @param flag
     */
    public void setOwner(final boolean flag) {
        this.owner = flag;
    }
    
    /**
     * Removes all the private contents of this clipboard
     */
    public void clearContents(){
        privateContents.clear();
    }
    
    /**
     * Always reports the system clipboard as not empty.
     * @return false
     */
    public boolean isSystemClipboardEmpty(){

        return false;
    }
    
    public boolean isEmpty() {
        return privateContents.size() == 0 && isSystemClipboardEmpty();
    }
    
    public boolean isTextOnClipboard() {
        if(owner) {
            // While owning, text is on the clipboard only if every entry is a text box or a string
            // selection; an empty list counts as text.
            for(final Transferable currContent : getContents()) {
                if(!(currContent instanceof TextboxTransferable) &&
                   !(currContent instanceof StringSelection)) 
                    return false;
            }
            return true;
        }
        else{
            try{
                // Otherwise any string or rtf flavor on the system clipboard counts; if the system
                // clipboard is busy, a warning is logged and false is returned.
                for(final DataFlavor flavor : systemClipboard.getAvailableDataFlavors()) {
                    if(flavor.equals(DataFlavor.stringFlavor) ||
                       flavor.equals(SBDataFlavor.rtfFlavor)) return true;
                }
                return false;
            }  catch (IllegalStateException e){
                Logger.getLogger(this.getClass()).warn("clipboard is currently unavailable", e);
            }
        }
        return false;
    }

    //------------------------------------------------------------------------
    // Implementation of ClipboardOwner
    //------------------------------------------------------------------------

    public void lostOwnership(Clipboard _clipboard, Transferable _contents) {
        // Called by the system clipboard when another owner replaces the contents; the private
        // list is kept as it is.
        owner = false;
        fireOwnershipLost();
    }


    public boolean isOwner() {
        return owner;
    }
    
    public void addClipboardListener(final ClipboardListener listner) {
        listeners.add(listner);
    }

    public void removeClipboardListener(final ClipboardListener listner) {
        listeners.remove(listner);
    }

    protected void fireOwnershipLost() {
        for(final ClipboardListener listener : listeners) {
            listener.clipboardLost();
        }    
    }
    
    protected void fireOwnershipGained() {
        for(final ClipboardListener listener : listeners) {
            listener.clipboardOwned();
        }    
    }
}

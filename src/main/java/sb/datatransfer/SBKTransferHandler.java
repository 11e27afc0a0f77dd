/*
 * Lets key codes and .sbk key files be dropped or pasted into key-related Swing components.
 * importData unwraps a scroll pane to its view, then tries files first and plain text otherwise.
 * Each import routine branches on the target: a text component receives the text, and a table
 * registers the keys with KeyManager and refreshes an enclosing KeyChainDialog. Any other
 * component forwards to the first text field found inside a RegistrationPanel in the same window.
 * Key errors end in a warning dialog titled after the window; other failures are logged, and the
 * import then reports false.
 */
package sb.datatransfer;

import com.selnovik.key.KeyException;
import com.selnovik.key.KeyManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

import sb.model.Key;
import sb.model.KeyType;
import sb.ui.KeyChainDialog;
import sb.ui.login.RegistrationPanel;
import sb.util.bundle.LocaleBundle;

public class SBKTransferHandler extends TransferHandler {
    /**
     * Key types kept when .sbk files are read into a text component; by default registration keys
     * only.
     */
    protected KeyType[] acceptableTypes = new KeyType[] { KeyType.REGISTRATION };
    
    /**
     * Text searched for in parse error messages to tell this kind of failure apart from other bad
     * input.
     */
    protected static final String BASE32_ERROR = "Base32";
    
    /**
     * Separates key codes in pasted text, one code per line.
     */
    public static final String KEY_SEPARATOR = "\n";
    
    /**
     * Any one accepted flavor is enough, even if the other flavors are unknown.
     */
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        for(DataFlavor flavor : transferFlavors) {
            if(flavor.equals(DataFlavor.javaFileListFlavor) ||
               flavor.equals(SBDataFlavor.uriListFlavor) ||
               flavor.equals(DataFlavor.stringFlavor))
               return true;
        }
        return false;
    }
    
    public boolean importData(JComponent comp, Transferable t) {
        try {
            JComponent target = comp;
            if(comp instanceof JScrollPane)
                target = (JComponent)((JScrollPane)comp).getViewport().getView();
            // Content seen as files is never retried as text, even when the file import returns
            // false.
            if(Util.isFilesInContent(t)) {
                List<File> files = Util.convertToFiles(t);
                if(importFiles(target,files)) return true;
            }
            else if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String value = (String)t.getTransferData(DataFlavor.stringFlavor);
                if(importString(target,value)) return true;
            }
        }
        catch(KeyException e) {
            String message = LocaleBundle.getText("sb.datatransfer.SBKTransferHandler.CorruptedKey");
            Window window = SwingUtilities.getWindowAncestor(comp);
            String title;
            // Any window that is not a Dialog is treated as a Frame to read its title.
            if(window instanceof Dialog)
                title = ((Dialog)window).getTitle();
            else
                title = ((Frame)window).getTitle();
            JOptionPane.showMessageDialog(window, message, title, 
                JOptionPane.WARNING_MESSAGE);
        }
        catch(Exception e) {
            Logger.getLogger(getClass()).error("",e);
        }
        return false;
    }
    
    protected static boolean importString(JComponent target, String keys) throws KeyException {
        if(target instanceof JTextComponent) {
            ((JTextComponent)target).replaceSelection(keys);
        }
        else if(target instanceof JTable) {
            // For example "K1\nK2" gives two codes, each parsed and registered as a registration
            // or association key; codes of any other type are skipped.
            String[] codes = keys.split(KEY_SEPARATOR);
            for(String code : codes) {
                try {
                    Key key = KeyManager.parseKey(code);
                    if(key.getType().isRegistration())
                        KeyManager.addRegKey(code);
                    else if(key.getType().isAssociation())
                        KeyManager.addAssociationKey(code);
                }
                catch(IllegalArgumentException ex) {
                    // A parse error mentioning Base32 aborts the whole paste; other parse errors
                    // skip that code and continue with the next.
                    if(ex.getMessage().contains(BASE32_ERROR))
                        throw new KeyException(ex.getMessage());
                }
                catch(KeyException e) {
                    throw e;
                }
                catch(Exception ex) {
                    throw new KeyException(ex);
                }
            }
            Window parent = SwingUtilities.getWindowAncestor(target);
            if(parent instanceof KeyChainDialog) {
                ((KeyChainDialog)parent).initKeysTable();
            }
        }
        else {
            Window parent = SwingUtilities.getWindowAncestor(target);
            JTextComponent regField = findRegistrationField(parent);
            if(regField != null)
                regField.replaceSelection(keys);
        }
        // Reports success even when no registration field was found.
        return true;
    }
    
    protected boolean importFiles(JComponent target, List<File> files) throws KeyException {
        Window parent = SwingUtilities.getWindowAncestor(target);
        if(target instanceof JTextComponent) {
            if(importIntoTextComponent((JTextComponent)target,files))
                return true;
        }
        else if(target instanceof JTable) {
            List<Key> keys = new LinkedList<Key>();
            for(File file : files) {
                // Only names ending exactly in lower-case .sbk are read; "KEYS.SBK" is skipped.
                if(file.getName().endsWith(".sbk")) {
                    keys.addAll(KeyManager.importSBKFile(file));
                }
            }
            // Success needs at least one key read from the files.
            if(keys.size() > 0) {
                if(parent instanceof KeyChainDialog) {
                    ((KeyChainDialog)parent).initKeysTable();
                }
                return true;
            }
        }
        else {
            JTextComponent regField = findRegistrationField(parent);
            if(regField != null) {
                if(importIntoTextComponent(regField,files))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces the whole text, unlike importString, writing one signature per line and keeping
     * only key types listed in acceptableTypes.
     */
    protected boolean importIntoTextComponent(JTextComponent target, List<File> files) {
        List<Key> keys = new LinkedList<Key>();
        for(File file : files)
            if(file.getName().endsWith(".sbk"))
                keys.addAll(KeyManager.fetchKeysFromSBK(file,acceptableTypes));
        if(keys.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for(Key key : keys) {
                buffer.append(key.getSignature()).append('\n');
            }
            target.setText(buffer.toString());
            return true;
        }

        return false;
    }
    
    /**
     * Depth-first search: inside a RegistrationPanel its first direct text component is returned;
     * otherwise each child is searched in order and the first hit wins, with null when none is
     * found.
     */
    private static JTextComponent findRegistrationField(Container container) {
        if(container instanceof RegistrationPanel) {
            Component[] comps = container.getComponents();
            for(Component component : comps) {
                if(component instanceof JTextComponent)
                    return (JTextComponent)component;
            }
        }
        Component[] comps = container.getComponents();
        for(Component component : comps) {
            JTextComponent textComponent = findRegistrationField((Container)component);
            if(textComponent != null) return textComponent;
        }
        return null;
    }
    
    public KeyType[] getAcceptableTypes() {
        return acceptableTypes;
    }    
    
    /**
     * Stores a copy so later changes to the caller's array have no effect; getAcceptableTypes
     * returns the stored array itself.
     */
    public void setAcceptableTypes(KeyType[] acceptableTypes) {
        if(acceptableTypes == null)
            this.acceptableTypes = null;
        else {
            KeyType[] copy = new KeyType[acceptableTypes.length];
            System.arraycopy(acceptableTypes,0,copy,0,copy.length);
            this.acceptableTypes = copy;
        }    
    }
}

/*
 * Resolves the ToolbarData for a docked component. It first asks the DockableLayout base class;
 * when that finds nothing, it searches the editor's CustomizeStore toolbar list for an entry whose
 * id equals the component's name. If that store list is empty, it is first filled with clones of
 * CustomizeStore.defaultToolbars. The constructor also installs a FloatableContentHandler wired to
 * the layout's transfer handler and the editor's options action.
 */
package sb.ui.editor.toolbar;

import ijg.awt.DockableLayout;
import ijg.swing.floatingtoolbar.config.MenuData;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import sb.ui.editor.Editor;
import sb.ui.editor.options.CustomizeStore;

/**
 * The layout used for docking toolbars
 * 
 */
public class SBDockableLayout extends DockableLayout {
    protected Editor editor;
    
    public SBDockableLayout(Editor editor) {
        super(0,0);
        this.editor = editor;
        
        // Mouse handling on the docked content uses this layout's transfer handler and the
        // editor's options action.
        setContentMouseHandler(new FloatableContentHandler(
                getTransferHandler(), 
                        editor.getActionManager().getOptionsAction()));
    }
    
    
    @Override
    public ToolbarData getToolbarData(Component comp) {
        ToolbarData toolbarData = super.getToolbarData(comp);
        
        if (toolbarData == null) {
            // fall back to the toolbar data of the customize store
            List<ToolbarData> toolbars = editor.getCustomizeStore().getToolbars();
            // no stored toolbars, so the default toolbars are used
            if (toolbars.isEmpty()) {
                // Clones are added straight into the list returned by the store, so later calls
                // find it non-empty. Edits to these entries leave the shared defaults unchanged.
                try {
                    // clone the defaultToolbars since we will be modifying them
                    for (MenuData data : CustomizeStore.defaultToolbars)
                        toolbars.add((ToolbarData) data.clone());
                } catch (CloneNotSupportedException e) {}
            } 
            
            for (Iterator toolbarItr = toolbars.iterator(); toolbarItr.hasNext();) {
                ToolbarData data = (ToolbarData) toolbarItr.next();
                
                // The first matching id wins. A component with a null name never matches, so null
                // is returned when nothing is found.
                if (data.getId().equals(comp.getName())) {
                    toolbarData = data;
                    break;
                }
            }
        }
        return toolbarData;       
    }
}

/*
 * Switches image rendering between fast and normal quality from a group of check-box menu items,
 * and redraws images on the editor's main surfaces. actionPerformed sets a global fast flag and
 * makes the clicked item the only selected one. It then clears each image box's cached render and
 * marks it dirty before repainting the editor.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import sb.Selnovik;
import sb.editor.comp.ImageBox;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;

/**
 * Listener class for setting image render quality. 
 *
 */
public class ImageRenderQualityListener implements ActionListener {


    private final Editor editor;
    
    /**
     * Constructor with the given editor interface. 
     * 
     * @param editor the given editor interface.
     */
    public ImageRenderQualityListener(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {

        if(e.getSource() instanceof JCheckBoxMenuItem) {
            JCheckBoxMenuItem mitRender = (JCheckBoxMenuItem)e.getSource();
            // Fast rendering is chosen only when the clicked item is the editor's fast item; any
            // other item means normal rendering.
            Selnovik.setImageRenderFast(mitRender == editor.getEditorMenuBar().getImageFastMenuItem());

            JMenu m = editor.getEditorMenuBar(). getImageRenderMenu();
            // Every item of the render menu is cast to a check box and cleared, so the menu
            // behaves like a single-choice group.
            for(int i = 0; i < m.getItemCount(); i++)   {
                ((JCheckBoxMenuItem)m.getItem(i)).setSelected(false);
            }


            mitRender.setSelected(true);
                refreshImages();
            

        }

    }
    
    protected void refreshImages() { 
        refreshImages(editor.getSurfaceManager().getBookTableTopSurface());
        refreshImages(editor.getSurfaceManager().getStudyGuideSurface());
        refreshImages(editor.getSurfaceManager().getEastBookPageSurface());
        refreshImages(editor.getSurfaceManager().getWestBookPageSurface());
           
        editor.repaint();
    }

    protected void refreshImages(EditorSurface surface) { 
        if (surface != null) { 
            // Only direct children of the surface are checked; a null surface is skipped.
            for (int i=0; i<surface.getComponentCount(); i++) { 
                if (surface.getComponent(i) instanceof ImageBox) { 
                    ImageBox ib = (ImageBox)surface.getComponent(i);
                    ib.getImageThingy().clearCached();
                    ib.dirty();
                }
            }
        }
    }

}

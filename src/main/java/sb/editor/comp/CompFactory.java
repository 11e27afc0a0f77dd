/*
 * Builds the Swing components for page items, using one static editor that setEditor installs.
 * Each builder installs the editor's surface transfer handler and a drop target only when there is
 * an editor and drag-and-drop is enabled. Textboxes load their text while the static
 * edit-recording flags of TextEditsManager are switched on, and the flags are restored afterwards,
 * so loading records no edits. Without an editor, getComponentByPageItem makes textboxes
 * non-editable and leaves their text unrefreshed.
 */
package sb.editor.comp;

import javax.swing.JComponent;

import sb.biz.DrmManager;
import sb.datatransfer.SBTransferHandler;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.PageItem;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;

public class CompFactory 
{
	/**
	 * Stays null until setEditor is called; every builder checks for null before using it.
	 */
	private static Editor editor = null;
    
    public static void setEditor(Editor editor)
    {
    	CompFactory.editor = editor;
    }
    
    public static GroupBox getGroupBox(GroupThingy groupThingy, boolean printable)
    {
    	GroupBox groupBox = new GroupBox(editor, groupThingy,printable);   	
    	
    	if(editor != null && editor.getTransferManager().isDnDEnabled())
    	{
    		groupBox.setTransferHandler(editor.getTransferManager().getSurfaceTransferHandler());    
    		groupBox.setDropTarget(new SBTransferHandler.SBDropTarget(editor, groupBox));
    	}
    	
    	return groupBox;
    }
    
    /**
     * Creates a GroupBox used for DnD. It has reference to surface,
     * that is needed during DnD passed parameter.
     */
    public static GroupBox createFakeGroupBox(GroupThingy groupThingy, final Surface surface)
    {
    	// An anonymous subclass makes getSurface return the given surface, however the box is
    	// parented.
    	GroupBox groupBox = new GroupBox(editor, groupThingy, false)
    	{
			@Override
			public Surface getSurface() {
				return surface;
			}    		
    	};   	
    	
    	if(editor != null && editor.getTransferManager().isDnDEnabled())
    	{
    		groupBox.setTransferHandler(editor.getTransferManager().getSurfaceTransferHandler());    
    		groupBox.setDropTarget(new SBTransferHandler.SBDropTarget(editor, groupBox));
    	}
    	
    	return groupBox;
    }
    
    public static Textbox getTextBox(TextThingy textThingy, boolean scalable)
    {
        final Textbox textbox = new Textbox(editor, textThingy, scalable);
       
        // All three flags are saved, set to true for the refresh and the import, and then put back
        // to their earlier values.
        boolean saveIgnoreTextEdits = TextEditsManager.ignoreTextEdits;
        boolean saveIgnoreDeleteEdits = TextEditsManager.ignoreDeleteEdits;
        boolean saveIgnoreComplexTextEdits = TextEditsManager.ignoreComplexTextEdits;
        
        TextEditsManager.ignoreTextEdits = true;
        TextEditsManager.ignoreDeleteEdits = true;
        TextEditsManager.ignoreComplexTextEdits = true;
        
        textbox.refreshText();

        // Imported content, when the editor has some, replaces the refreshed text.
        if (editor != null &&
            editor.getImportedTextContent() != null) {
            textbox.setText(editor.getImportedTextContent());
        }

        TextEditsManager.ignoreTextEdits = saveIgnoreTextEdits;
        TextEditsManager.ignoreDeleteEdits = saveIgnoreDeleteEdits;
        TextEditsManager.ignoreComplexTextEdits = saveIgnoreComplexTextEdits;
        
    	if(editor != null && editor.getTransferManager().isDnDEnabled())
    	{
    		textbox.setTransferHandler(editor.getTransferManager().getSurfaceTransferHandler());
    		textbox.setDropTarget(new SBTransferHandler.SBDropTarget(editor, textbox));
    	}
        
        return textbox;
    }
    
    /**
     * Picks the component by the item's class, testing GroupThingy first; an unmatched item, or a
     * GraphicsThingy that is none of line, rectangle or oval, yields null.
     */
    public static PageItemComponent getComponentByPageItem(PageItem pageItem)
    {
    	PageItemComponent component = null;
    	
    	if(pageItem instanceof GroupThingy)
    	{
    		component = new GroupBox(editor, (GroupThingy)pageItem);
    	}else
        if (pageItem instanceof TextThingy) {
            component = new Textbox(editor, (TextThingy)pageItem, true);

            // The DrmManager result is applied to the component, its enabled state and its text
            // pane alike.
            boolean editable = editor != null &&
                DrmManager.isEditable(pageItem);

            component.setEditable(editable);
            ((Textbox)component).setEnabled(editable);

            ((Textbox)component).getTextPane().setEditable(editable);

            // no need to record text edits on load
            boolean saveIgnoreTextEdits = TextEditsManager.ignoreTextEdits;
            // Only ignoreTextEdits is set here, unlike getTextBox, which sets all three flags.
            TextEditsManager.ignoreTextEdits = true;

            if (editor != null) {
                ((Textbox)component).refreshText();

                // Imported content is set and then saved back into the thingy.
                if (editor.getImportedTextContent() != null) {
                    ((Textbox)component).setText(editor.
                                                 getImportedTextContent());
                    ((Textbox)component).saveTextToThingy();
                }
            }
            
            TextEditsManager.ignoreTextEdits = saveIgnoreTextEdits;
        }else 
        if (pageItem instanceof ImageThingy) {
        	component = new ImageBox(editor, (ImageThingy)pageItem);
        }else
        if (pageItem instanceof MediaThingy) {
            MediaThingy mediaThingy = (MediaThingy)pageItem;
            if (mediaThingy.isAudio()) {
            	component = new AudioBox(editor, mediaThingy);
            }
            else {
            	component = new VideoBox(editor, mediaThingy);
            }
        }else
        if (pageItem instanceof GraphicsThingy) {
            GraphicsThingy thingy = (GraphicsThingy)pageItem;

            if (thingy.isLine()) {
            	component = new LineGraphicsBox(editor, thingy);
            }
            else if (thingy.isRectangle()) {
            	component = new RectangleGraphicsBox(editor, thingy);
            }
            else if (thingy.isOval()) {
            	component = new OvalGraphicsBox(editor, thingy);
            }
          }else
          if (pageItem instanceof Idea) {
              Idea idea = (Idea)pageItem;
              component = new IdeaComponent(editor, idea.isAnchored(), idea);
          }
        
        // The cast assumes that every component built above is a JComponent.
        if(component != null && editor != null && editor.getTransferManager().isDnDEnabled())
        {
        	JComponent comp = (JComponent)component;
        	comp.setTransferHandler(editor.getTransferManager().getSurfaceTransferHandler());
        	comp.setDropTarget(new SBTransferHandler.SBDropTarget(editor, comp));
        }
        
        return component;
    }    
}

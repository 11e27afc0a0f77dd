/*
 * Builds the floatable toolbar of insert tools: six ToolButtons that share one drag listener, plus
 * keyword and web-link toggles. Some of these are added only when Permissions or
 * Selnovik.enableMedia allow. buttonsByTool maps each insert tool to its button, so setActiveTool
 * can reflect a tool change in the toolbar. Selection is kept exclusive by hand: setSelectedButton
 * first clears all eight buttons through reset and then selects at most one.
 */
package sb.ui.editor.toolbar;

import ijg.swing.floatingtoolbar.FloatingToolbar;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import sb.Selnovik;
import sb.biz.Permissions;
import sb.ui.editor.ActionsManager;
import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.SurfaceTool;
import sb.widget.WidgetManager;

/**
 * The toolbar of the editor which contains functions for inserting different
 * types of items.
 * 
 */
public class ThingyToolBar extends FloatingToolbar {
    
    // the buttons of this toolbar
    private ToolButton btnPage;
    private ToolButton btnIdea;
    private ToolButton btnText;
    private ToolButton btnPicture;
    
    /** Button for switching into keyword-entering mode */
    private JToggleButton btnKeyword;
    /** Button for switching into link-entering mode */
    private JToggleButton btnWebLink;
    
    private ToolButton btnAudioClip;
    private ToolButton btnVideoClip;
    
    /**
     * Holds only the six insert tools; keyword and web link are not in it. A tool with no entry
     * makes setActiveTool clear the selection.
     */
    private Map<SurfaceTool, JToggleButton> buttonsByTool = new HashMap<SurfaceTool, JToggleButton>();
    
    /**
     * The button last selected through setSelectedButton, or null after reset.
     */
    private JToggleButton selectedButton;
    
    
    public ThingyToolBar(Editor editor, ActionsManager actions,
            SurfaceManager manager) {
        super("Thingies");
        
        WidgetManager.localize(this);
        
        // One listener is shared by all six buttons. The editor is passed as the component
        // searched for drop targets.
        ToolButtonDndListener dragListener = new ToolButtonDndListener(editor, manager);
        btnPage = new ToolButton(SurfaceTool.INSERT_PAGE, actions.getInsertPage(), dragListener);
        btnIdea = new ToolButton(SurfaceTool.INSERT_IDEA, actions.getInsertIdea(), dragListener);
        btnText = new ToolButton(SurfaceTool.INSERT_TEXT, actions.getInsertTextBox(), dragListener);
        btnPicture = new ToolButton(SurfaceTool.INSERT_IMAGE, actions.getInsertImage(), dragListener);
        btnAudioClip = new ToolButton(SurfaceTool.INSERT_AUDIO, actions.getInsertAudio(), dragListener);
        btnVideoClip = new ToolButton(SurfaceTool.INSERT_VIDEO, actions.getInsertVideo(), dragListener);
        
        buttonsByTool.put(SurfaceTool.INSERT_PAGE, btnPage);
        buttonsByTool.put(SurfaceTool.INSERT_IDEA, btnIdea);
        buttonsByTool.put(SurfaceTool.INSERT_TEXT, btnText);
        buttonsByTool.put(SurfaceTool.INSERT_IMAGE, btnPicture);
        buttonsByTool.put(SurfaceTool.INSERT_AUDIO, btnAudioClip);
        buttonsByTool.put(SurfaceTool.INSERT_VIDEO, btnVideoClip);
        
        btnKeyword = WidgetManager.getToolbarToggleButton(
                actions.getOpenKeywordDialog());
        // Uses the same margin as ToolButton so the toggles match the insert buttons.
        btnKeyword.setMargin(ToolButton.BTN_INSETS);
        btnWebLink = WidgetManager.getToolbarToggleButton(
                actions.getOpenWeblinkDialog());
        btnWebLink.setMargin(ToolButton.BTN_INSETS);
        
        // add the buttons
        add(btnPage);
        JToolBar.Separator s = new JToolBar.Separator();
        s.setName("thingy_sep1");
        add(s);
        // The page, text and picture buttons are always added; idea, audio/video and keyword/web
        // link depend on the checks below.
        if (Permissions.isIdeaCreationAllowed()) {
            add(btnIdea);
        }
        s = new JToolBar.Separator();
        s.setName("thingy_sep2");
        add(s);
        add(btnText);
        add(btnPicture);
        
        if (Selnovik.enableMedia()) {
            add(btnAudioClip);
            add(btnVideoClip);
        }
        
        s = new JToolBar.Separator();
        s.setName("thingy_sep3");
        add(s);
        if (Permissions.isTextItemCreationAllowed()) {
            add(btnKeyword);
            add(btnWebLink);
        }
            
        setRollover(true);
        setFloatable(true);
        setFocusable(false);
        setVisible(true);
    }
    
    public ToolButton getPictureboxButton() {
        return btnPicture;
    }
    
    public ToolButton getTextboxButton() {
        return btnText;
    }
    
    public ToolButton getPageButton() {
        return btnPage;
    }
    
    public JToggleButton getKeywordButton() {
        return btnKeyword;
    }
    
    public JToggleButton getWeblinkButton() {
        return btnWebLink;
    }
    
    public ToolButton getAudioButton() {
        return btnAudioClip;
    }
    
    public ToolButton getVideoButton() {
        return btnVideoClip;
    }
    
    public ToolButton getIdeaButton() {
        return btnIdea;
    }
    
    /**
     * Resetting first keeps at most one button selected. Passing null simply clears the selection.
     */
    public void setSelectedButton(JToggleButton button) {
        reset();
        
        if (null == button) return;
        
        selectedButton = button;
        button.setSelected(true);
    }
    
    public JToggleButton getSelectedButton() {
        return selectedButton;
    }
    
    /**
     * Removes the selection.
     */
    public void reset() {
        // All eight buttons are reset, including those never added to the toolbar.
        resetButton(btnText);
        resetButton(btnIdea);
        resetButton(btnPicture);
        resetButton(btnPage);
        resetButton(btnWebLink);
        resetButton(btnKeyword);
        resetButton(btnAudioClip);
        resetButton(btnVideoClip);
        
        selectedButton = null;
    }
    
    public void setActiveTool(SurfaceTool tool) {
        setSelectedButton(buttonsByTool.get(tool));
    }
    
    
    // -------------- help methods -----------------
    
    private static void resetButton(JToggleButton button) {
        // Clearing armed, rollover and pressed on the model, not just the selected flag, removes
        // any leftover pressed or hover look.
        button.setSelected(false);
        button.getModel().setArmed(false);
        button.getModel().setRollover(false);
        button.getModel().setPressed(false);
    }
}

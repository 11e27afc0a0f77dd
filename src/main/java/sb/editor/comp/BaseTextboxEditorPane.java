/*
 * Provides the shared behaviour of textbox editor panes: binding shortcuts, setting the mouse
 * cursor and tooltip, and giving keywords and weblinks new ids. The constructor connects the pane
 * to an Editor through key bindings, drag-and-drop, a document listener, and caret and mouse
 * listeners. When the mouse moves, handleCursor reads weblink ("sbwl") and keyword ("sbkw")
 * attributes from the SBDocument to choose a cursor, and getTip uses the same attributes to build
 * the tooltip. Selections spread across a chain of linked panes reached through each SBEditorKit's
 * previous and next panes. The cursors and the HTML pane used for weblink tooltips are static, so
 * every instance shares them.
 */
package sb.editor.comp;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import sb.biz.UserManager;
import sb.dialog.EducatingDialog;
import sb.model.Keyword;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Thingy;
import sb.model.Weblink;
import sb.ui.action.SelectAllAction;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.BorderManager;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceCursor;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.textbox.TextboxCaretListener;
import sb.ui.textbox.TextboxKeywordMouseListener;
import sb.util.AlignmentAction;
import sb.util.BoldAction;
import sb.util.HtmlEditorPane;
import sb.util.ItalicAction;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SEditorPane;
import sb.util.UnderlineAction;
import sb.util.bundle.LocaleBundle;
import sb.widget.HyperTextToolTip;
import sb.widget.WidgetManager;

/**
 * BaseTextboxEditorPane contains general functions shared by textbox editor panes.
 *
 */
public abstract class BaseTextboxEditorPane extends SEditorPane implements TextboxPane {

    /**
     * May be null; a null editor skips key bindings, drag-and-drop and the document handler in the
     * constructor and setText.
     */
    protected Editor editor;
    /**
     * Assigned once in the static block, like the final cursors, but left non-final.
     */
    public static Cursor canLinkCursor;
    public final static Cursor cantLinkCursor;
	public final static Cursor textCursor;
	public final static Cursor pointerCursor;
	/**
	 * Shown by handleCursor while the mouse is over a keyword.
	 */
	public final static Cursor helpCursor = SurfaceCursor.HELP_CURSOR;
    /**
     * Shared by every instance; getWeblinkDescription replaces its whole text on each call, so it
     * only ever holds the latest tooltip.
     */
    protected static HtmlEditorPane tooltipPane = new HtmlEditorPane();
	protected Cursor currentCursor;
	/**
	 * Created once per pane and returned by createToolTip for every tooltip this pane shows.
	 */
	protected HyperTextToolTip tooltip;
    // Is mouse pressed (or pressed and dragged)
    public boolean isMousePressed;

    static {
        /* Builds the canLinkCursor, drawing the icon onto an image of the
         * toolkit's best cursor size when the sizes differ.
         */
        ImageIcon img = LocaleBundle.loadImageIcon("icn.canlink");

        // The icon size is the size asked for from the toolkit below.
        int imWidth = img.getIconWidth();
        int imHeight = img.getIconHeight();
        Toolkit tk = Toolkit.getDefaultToolkit();
        textCursor = Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR );
        pointerCursor = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );

        // getBestCursorSize returns the nearest size the platform supports. For example, a 16x16
        // icon on a platform that wants 32x32 takes the else branch, and the icon is drawn at the
        // top-left of a 32x32 image with its hotspot at (0,0).
        Dimension bestSize = tk.getBestCursorSize( imWidth, imHeight );
        if (bestSize.width == imWidth && bestSize.height == imHeight) {
            canLinkCursor = tk.createCustomCursor(img.getImage(),
                                new Point(0, 0), "Can link");
        } else {
            // ARGB keeps the padding around the smaller icon transparent, so only the icon shows
            // in the cursor.
            BufferedImage cursorImage =
                        new BufferedImage( bestSize.width, bestSize.height,
                                          BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = cursorImage.createGraphics();
            g2.drawImage(img.getImage(), 0, 0, null);
            canLinkCursor = tk.createCustomCursor(cursorImage,
                                new Point(0, 0), "Can link");

            // Releases the image and graphics resources after the cursor has been created from
            // them.
            cursorImage.flush();
            cursorImage = null;
            g2.dispose();
        }

        cantLinkCursor = SurfaceCursor.INVALID_CURSOR;

        img = null;
    }


    /**
     * Steps run in order: the default transfer handler is cleared first, and only an editor with
     * drag-and-drop enabled installs a replacement.
     */
    protected BaseTextboxEditorPane(Editor editor) {
        super();

        this.editor = editor;
        setOpaque( false );

	    // Starts empty; handleCursor later sets the text shown through this tooltip.
	    tooltip = WidgetManager.getHTMLToolTip("");

        // With no handler the pane has no built-in cut, copy, paste or drag support unless the
        // editor's text handler is installed below.
        setTransferHandler(null);

        // initKeys reads the editor's action manager, so it is only run when an editor exists.
        if (editor != null) {
            initKeys();
        }

        if( editor != null && editor.getTransferManager().isDnDEnabled() ) {
            setDragEnabled( true );
            setTransferHandler( editor.getTransferManager().getTextTransferHandler() );            
        }

        // Covers the document the pane starts with; setText registers the handler again after new
        // content is loaded.
        if( editor != null && getDocument() instanceof SBDocument ) {
            ((SBDocument)getDocument()).addSBDocumentListener(editor.getTextboxDocumentHandler());
        }

        addCaretListener( TextboxCaretListener.getInstance( editor ) );
        addMouseListener( TextboxKeywordMouseListener.getInstance( editor ) );
    }

    /**
     * After loading the text, it gives keywords and weblinks new ids, then attaches the editor's
     * undo listener and document handler to the current document.
     */
    public void setText(String t) {
        super.setText(t);
        // Runs before this call adds the undo listener.
        handleTextItemsIds();

        if (editor != null) {
            getDocument().addUndoableEditListener(editor.getTextEditsManager());

            if( getDocument() instanceof SBDocument ) {
                ((SBDocument)getDocument()).addSBDocumentListener(editor.getTextboxDocumentHandler());
            }
        }
    }

    /**
     * Every requested size is one pixel smaller in each direction: setSize(200, 100) gives 199 x
     * 99.
     */
    public void setSize(int w, int h) {
        super.setSize(w-1, h-1);
    }

    public Surface getSurface() {
        return getTextbox().getSurface();
    }

    public boolean isEmpty() {
        return getDocument().getLength() == 0;
    }

    public JToolTip createToolTip() {
        return tooltip;
    }

    /**
     * Map the stroke to the corresponding editor actions.
     */
    protected void initKeys() {
        // Only the first character of each localized string is used, so each resource must be
        // non-empty.
        String strC = LocaleBundle.loadText("textbox.keyStroke.C");
        String strX = LocaleBundle.loadText("textbox.keyStroke.X");
        String strV = LocaleBundle.loadText("textbox.keyStroke.V");

        ActionMap actions = getActionMap();
        InputMap inputs = getInputMap();

        // The char is widened to an int key code, so the letter must be uppercase to match a VK
        // constant: 'C' is 67, which is VK_C.
        KeyStroke ks = KeyStroke.getKeyStroke( strC.charAt( 0 ), InputEvent.CTRL_MASK );
        inputs.put( ks, "CopyAction");
        actions.put("CopyAction", editor.getActionManager().getCopy());

        ks = KeyStroke.getKeyStroke( strX.charAt( 0 ), InputEvent.CTRL_MASK );
        inputs.put( ks, "CutAction");
        actions.put("CutAction", editor.getActionManager().getCut());

        // Ctrl plus the localized V letter and Shift+Insert below both go to the one PasteAction.
        ks = KeyStroke.getKeyStroke( strV.charAt( 0 ), InputEvent.CTRL_MASK );
        inputs.put( ks, "PasteAction");

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK );
        inputs.put( ks, "PasteAction");
        actions.put("PasteAction", editor.getActionManager().getPaste());

        // Replaces the action behind the existing "select-all" name, so any key already bound to
        // that name runs SelectAllAction.
        actions.put("select-all", SelectAllAction.getInstance( editor ));

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_B, InputEvent.CTRL_MASK );
        inputs.put( ks, "BoldAction" );
        actions.put("BoldAction", BoldAction.getInstance( editor ) );

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_I, InputEvent.CTRL_MASK );
        inputs.put( ks, "ItalicsAction" );
        actions.put("ItalicsAction", ItalicAction.getInstance( editor ) );

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_U, InputEvent.CTRL_MASK );
        inputs.put( ks, "UnderlineAction" );
        actions.put("UnderlineAction", UnderlineAction.getInstance( editor ) );

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_L, InputEvent.CTRL_MASK );
        inputs.put( ks, "left-justify" );
        actions.put( "left-justify", editor.getActionManager().getLeftAlign() );

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_R, InputEvent.CTRL_MASK );
        inputs.put( ks, "RightJustify" );
        actions.put( "RightJustify", editor.getActionManager().getRightAlign() );
        // These names match default StyledEditorKit action names, so existing bindings to them run
        // these actions instead.
        actions.put( "font-underline", UnderlineAction.getInstance( editor ) ); // instead of the default editor kit action
        actions.put( "justify", new AlignmentAction( editor, "justify", StyleConstants.ALIGN_JUSTIFIED ) ); // we should put action instead of default EditKit action

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_E, InputEvent.CTRL_MASK );
        inputs.put( ks, "CenterParagraph" );
        actions.put( "CenterParagraph", editor.getActionManager().getCenterAlign() );

        ks = KeyStroke.getKeyStroke( KeyEvent.VK_J, InputEvent.CTRL_MASK );
        inputs.put( ks, "JustifyParagraph" );
        actions.put( "JustifyParagraph", editor.getActionManager().getJustifyAlign() );

        //remove the unwanted action from the InputMap of the text area and its parents.
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_H, InputEvent.CTRL_MASK );

        inputs.remove( keyStroke );
        while( ( inputs.getParent() ) != null ) {
            ((InputMap)inputs.getParent()).remove( keyStroke );
            inputs = (InputMap)inputs.getParent();
        }
        inputs.remove( keyStroke );

    }




	/**
	 * Remove predefined action to pass through the Editor event Binding to change surface;
	 */
	public void removeBindings(){
        // Removes the Ctrl bindings for the localized C, X and V letters from this map and all its
        // parents, so those keys are no longer handled here. Shift+Insert and the ActionMap
        // entries stay in place.
        String strC = LocaleBundle.loadText("textbox.keyStroke.C");
        String strX = LocaleBundle.loadText("textbox.keyStroke.X");
        String strV = LocaleBundle.loadText("textbox.keyStroke.V");


        KeyStroke ks = KeyStroke.getKeyStroke( strC.charAt( 0 ), InputEvent.CTRL_MASK );
        InputMap map;
        map = getInputMap();
        while (map != null) {
            map.remove( ks );
            map = map.getParent();
        }

        ks = KeyStroke.getKeyStroke( strX.charAt( 0 ), InputEvent.CTRL_MASK );
        map = getInputMap();
        while (map != null) {
            map.remove( ks );
            map = map.getParent();
        }

        ks = KeyStroke.getKeyStroke( strV.charAt( 0 ), InputEvent.CTRL_MASK );
        map = getInputMap();
        while (map != null) {
            map.remove( ks );
            map = map.getParent();
        }

	}                                                     	
    
	/**
	 * Walks back through getPreviousPane to the first pane in the chain, then forward through
	 * getNextPane, applying the same offsets to every pane. For example, (3, 3) puts each pane's
	 * caret at offset 3. Every pane in the chain must use an SBEditorKit.
	 */
	public void selectLinkedTextboxes(final int selStart, final int selEnd) {
    	SBEditorKit kit = (SBEditorKit) getEditorKit();    	
    	JEditorPane pane = this;
    	while (kit.getPreviousPane() != null) {
    		pane = kit.getPreviousPane();
    		kit = (SBEditorKit) pane.getEditorKit();
    	}


    	kit = (SBEditorKit) pane.getEditorKit(); 
    	//select every linked pane from the first one up to the last one
    	while (kit.getNextPane() != null) {
    		pane.select(selStart, selEnd);
    		// A final copy is needed so the anonymous Runnable can capture the pane of this loop
    		// pass.
    		final JEditorPane invPane = pane;
    		// Showing the selection is deferred with invokeLater, so it runs after the events
    		// already queued.
    		javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    invPane.getCaret().setSelectionVisible(true);
                	invPane.repaint();
                }
            });  
    		pane = kit.getNextPane();
    		kit = (SBEditorKit) pane.getEditorKit();
    	}
    	
    	//select the last one
    	pane.select(selStart, selEnd);
		final JEditorPane invPane = pane;
    	javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                invPane.getCaret().setSelectionVisible(true);
            	invPane.repaint();
            }
        });   		
    	
	}

     /**
      * Updates the cursor and the tooltip for the position under the mouse.
      *
      * @param event the current mouse event
      */
  	protected void handleCursor(MouseEvent event) {
        boolean cursorHandled = false;

        SBDocument doc = (SBDocument) getDocument();
        // Converts the mouse point to a document offset that the weblink and keyword checks can
        // use.
        int pos = getUI().viewToModel(this, event.getPoint());
          
          //if it is a weblink
        if( doc.isInsideWeblink(pos) ) {
    		this.setCursor(pointerCursor);    		
            cursorHandled = true;
        } else if( doc.isInsideKeyword(pos) ) {
            this.setCursor(helpCursor);
            cursorHandled = true;
        } else if (isStudyLinkPoint(event)) {
            SurfaceCursor.setHandCursor((Component) event.getSource());
            cursorHandled = true;
        }


        if (!cursorHandled) {
            //let the surface handle the cursor, e.g. over the border of this textbox
            //careful: there is a cast to SwingSurface here
            if (getTextbox() != null) {
                SwingSurface surf = (SwingSurface) getTextbox().getSurface();

                // The surface gets the event in its own coordinates so its border logic can
                // compare the point with its own layout.
                MouseEvent surfEvent = SwingUtilities.convertMouseEvent(event.getComponent(),
                                                                        event, surf);
                surf.mouseMove(surfEvent);
            }
        }


        // A null or empty tip clears the component's tooltip text, which stops the tooltip from
        // showing.
        String tip = getTip(pos);
        JComponent target = (JComponent) event.getComponent();
        if (tip != null && tip.length() > 0) {
            target.setToolTipText(tip);
        } else {
            target.setToolTipText(null);
        }


    }

    /**
     * Should return a flag is the mouse is over a place where the study link
     * should be possible to invoke i.e. in the border.
     * @param event the current mouse event
     */

    protected boolean isStudyLinkPoint(MouseEvent event) {
        // Returns false without a textbox or surface; otherwise it converts the point to surface
        // coordinates and asks the border manager.
        Textbox textbox = getTextbox();
        if (textbox == null) {
            return false;
        }
        SwingSurface surface = (SwingSurface) textbox.getSurface();
        if (surface == null) {
            return false;
        }
        BorderManager borderManager = surface.getBorderManager();
        PageItem pageItem = textbox.getPageItem();
        //get relevant event
        Component source = (Component) event.getSource();
        Point point = event.getPoint();
        point = SwingUtilities.convertPoint(source, point, surface);
        return borderManager.isStudyLinkPoint(point, pageItem);
    }


	/**
	 * Only acts on booklet pages that have an opposing page. Each Textbox there showing the same
	 * page item reloads its text when the text differs, then copies the colours and line style.
	 * Each GroupBox whose group holds the item refreshes all its textboxes.
	 */
	public static void refreshRepeatedTextBox(Textbox textbox){
		// The textbox's page item must be a Thingy, or this cast throws.
		Thingy thingy= (Thingy)textbox.getPageItem();
		Object parent = textbox.getSurface();
        if (parent instanceof BookletPageSurface) {

            BookletPageSurface surface = (BookletPageSurface) parent;
            TableTopSurface tableTopSurface = surface.getTableTopSurface();
            BookletPageSurface opposingSurface =
                tableTopSurface.getOpposingSurface(surface);
            if (opposingSurface != null) {

               //cycle through
			   String currText = textbox.getText();
			   for (Component component : opposingSurface.getComponents()){
			       if (component instanceof Textbox){
			       		Textbox currTextbox = (Textbox) component;
			       		if (currTextbox.getPageItem().equals(thingy)){
                            if (!currText.equals(currTextbox.getText())) {
                                currTextbox.refreshText();
                            }
							currTextbox.setBackground(textbox.getTextThingy().getBackgroundColor());
                            currTextbox.setForeground(textbox.getForeground());
              			    currTextbox.setLineStyle(textbox.getLineStyle());
			       			currTextbox.repaint();
						}
		       		}
		       else if (component instanceof GroupBox){
                   	   if (((GroupBox)component).getGroupThingy().getAllTextThingies().contains(thingy))
                       ((GroupBox)component).refreshTextboxes();
		       }
			  }
            }
        }


	}

    /**
     * Returns "" unless keyword or weblink viewing is on. At the end of the document the last
     * character is used. If the element at pos carries neither attribute, the element before pos
     * is tried. For example, with a link on offsets 5 to 8 and the mouse at 8, the element at 8
     * has no "sbwl", so the one at 7 supplies the link.
     */
    public String getTip(int pos) {
     	String descr = "";
        boolean viewkeyword = editor.isViewKeyword();
        boolean viewweblink = editor.isViewWeblink();
        if (viewkeyword || viewweblink) {
            Surface surface = null;
            AttributeSet as;
            AttributeSet prevAs;
            Element prevElem;
            Element elem;
            if (getTextbox() != null) {
                surface = getTextbox().getSurface();

                SBDocument doc = (SBDocument) getDocument();
                elem = doc.getCharacterElement(pos);
                if(pos == doc.getLength()){
                	elem = doc.getCharacterElement(pos-1);
                }
                
                prevElem = doc.getCharacterElement(pos - 1);
                as = elem.getAttributes();
                prevAs = prevElem.getAttributes();

                if (!as.isDefined("sbwl") && !as.isDefined("sbkw")) {
                    if (prevAs.isDefined("sbwl") || prevAs.isDefined("sbkw")) {
                        as = prevAs;
                        elem = prevElem;
                    } else {
                        return "";
                    }
                }

                // Any exception during the lookup is rethrown as an unchecked RuntimeException
                // rather than returning a partial tip.
                try {
                    Selnovik selnovik = surface.getPage().getBook();
                    if (selnovik != null) {
                        // The element's text is the lookup key: a keyword by name or a weblink by
                        // its text.
                        String word = doc.getTextForTextItem(elem);
                        // A keyword is checked first; if keyword viewing is off, an element that
                        // also carries "sbwl" can still give a weblink tip.
                        if (as.isDefined("sbkw") && viewkeyword) {
                            Keyword kw = selnovik.getKeywordByName(word);
                            if (kw != null) {
                                descr = kw.getDescription();
                            }
                        } else if (as.isDefined("sbwl") && viewweblink) {
                            Weblink wl = selnovik.getWeblinkByText(word);
                            if (wl != null) {
                                descr = getWeblinkDescription(wl);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Unable to retrieve tooltip", e);
                }
            }
    	}        
        return descr;
   }

    /** Create formated tips for textPanes (Weblinks) */
    protected static String getWeblinkDescription(Weblink wl) throws BadLocationException {

        // Builds an HTML tip in the shared pane: the URL on the first line, then the description,
        // then a localized line in bold 11 pt. It returns the pane's HTML text.
        tooltipPane.setText( wl.getDescription() );

        MutableAttributeSet attrs = ((StyledEditorKit)tooltipPane.getEditorKit()).getInputAttributes();
        attrs = new SimpleAttributeSet(attrs); // make sure you can update them!

        Document docPane = tooltipPane.getDocument();
        docPane.insertString( 0, wl.getUrl()+'\n', attrs );

        attrs = new SimpleAttributeSet();
        StyleConstants.setBold(attrs, true );
        StyleConstants.setFontSize( attrs, 11 );
        docPane.insertString( docPane.getLength(), '\n' + LocaleBundle.loadText("tooltip.TextPane.weblink"),
                                                 attrs );

        return tooltipPane.getText();
    }

    /**
     * Reads the caret before moving focus, focuses the textbox's pane, and warns the active user
     * when the item is restricted. If the textbox links onward, the selection in every linked pane
     * collapses to that caret offset.
     */
    public void select() {
        int caret = this.getCaretPosition();
        if( getTextbox() != null ) {
            getTextbox().getTextPane().requestFocusInWindow();
            // Page items that are not Thingy skip the restriction check.
            Thingy thingy = getTextbox().getPageItem() instanceof Thingy ? (Thingy)getTextbox().getPageItem() : null;
            if( thingy != null && thingy.isRestricted(UserManager.getActiveUser()) ) {
                String message = LocaleBundle.getText( "lbl.AlteringMustUseObjectsAboutDialog.Message" );
                EducatingDialog.showMessage( editor, "lbl.AlteringMustUseObjectsAboutDialog.Title", message
                                           , "Restrictions", SelnovikUser.Education.MUST_USE_OBJECT_UPDATING, false );
            }
            if( getTextbox().hasNextLink() ) {
                selectLinkedTextboxes(caret, caret );
            }
        } else {
            requestFocusInWindow();
        }
    }

    /**
     * Booklet pages update the editor rulers only in layout view, and study guide surfaces update
     * the study guide panel's rulers. Both also update the status bar, and other surfaces update
     * nothing.
     */
    protected void updateRulers(MouseEvent e, Surface surface) {
        if (surface instanceof BookletPageSurface && editor.isLayoutView()) { //update Rulers
            editor.getHorizontalRuler().mouseMoved(e);
            editor.getVerticalRuler().mouseMoved(e);
            editor.getStatusBar().mouseMoved(e);
        } else if (surface instanceof StudyGuideSurface) {
            editor.getStudyGuidePanel().getHorizontalRuler().mouseMoved( e );
            editor.getStudyGuidePanel().getVerticalRuler().mouseMoved( e );
            editor.getStatusBar().mouseMoved(e);
          	
        }
    }


    /**
     * <p>Gives every keyword and weblink of the document a new id; items that shared an id keep sharing the new one.</p>
     */
    protected void handleTextItemsIds(){
        SBDocument doc = (SBDocument) getDocument();
        List<Element> textitems = doc.getTextItemsInSelection( 0, doc.getLength() );
        Map<String, String> ids = new HashMap<String, String>();
        for( Element element : textitems ) {
            // Works on a copy of the attributes, which then replaces all attributes over the
            // element's range.
            MutableAttributeSet attrs = new SimpleAttributeSet( element.getAttributes().copyAttributes() );
            String oldId = (String) attrs.getAttribute( "id" );
            if( !ids.keySet().contains( oldId ) ) {
                ids.put( oldId , String.valueOf( Math.random() ) );
            }
            String id = ids.get( oldId );
            // Elements without "sbkw" are treated as weblinks and get the new id under "sbwl".
            if( attrs.isDefined( "sbkw" ) ) {
                attrs.removeAttribute( "sbkw" );
                attrs.addAttribute( "sbkw", id );
            } else {
                attrs.removeAttribute( "sbwl" );
                attrs.addAttribute( "sbwl", id );
            }
            attrs.removeAttribute( "id" );
            attrs.addAttribute( "id", id );
            doc.setCharacterAttributes( element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), attrs, true );
        }

    }
}

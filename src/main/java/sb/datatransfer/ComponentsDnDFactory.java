package sb.datatransfer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

import org.apache.log4j.Logger;

import sb.biz.ObjectPropertyClearer;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.editor.comp.AudioBox;
import sb.editor.comp.CompFactory;
import sb.editor.comp.ImageBox;
import sb.editor.comp.VideoBox;
import sb.kit.XMLStyledDocument;
import sb.model.ImageThingy;
import sb.model.Layout;
import sb.model.MediaThingy;
import sb.model.MimeType;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.ImageEditor;
import sb.ui.ReadImageTask;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.surface.action.AddCommand;
import sb.ui.surface.action.AddMediaCommand;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.util.ExceptionHandler;
import sb.util.FontConverter;
import sb.util.HtmlEditorPane;
import sb.util.IdGen;
import sb.util.ImageUtils;
import sb.util.SBDocument;
import sb.util.SBFileView;
import sb.util.bundle.LocaleBundle;

/**
 * Builds image, video, audio and text boxes for dropped or pasted content and registers each one
 * through an AddDeleteComponentEdit.
 */
public class ComponentsDnDFactory {
    private final Editor editor;
    // Used for calculating text size by setting fixed width. Since we want to
    // figure out the visible part of the text preview in JEditorPane, we
    // should use a special editor (to make the character
    // positions match those would see in the Textbox Editor) and not the custom one.
    private HtmlEditorPane sizeCalculator = new HtmlEditorPane();
    
    /**
     * Content holding this tag is read as markup through the editor kit; anything else is inserted
     * as plain text.
     */
    private static final String DOCUMENT_TAG = "<document";

    public ComponentsDnDFactory(Editor editor) {
        this.editor = editor;
    }
    
    public ImageBox createImageBox(File path, 
                                     Surface pasteSurface, 
                                     Point2D pastePoint) throws IOException {

        // This may be null if loading fails or the user cancels, and in that case the box ends up
        // with a zero size.
        BufferedImage image = getImageFromPath(path);
        
        float zoom = (float)pasteSurface.getZoomFactor();
        // The clone keeps the caller's point unchanged when the paste position is clamped below.
        Point p = (Point) pastePoint.clone();
        
        Selnovik  selnovik = editor.getActiveBook();
        Thingy thingy = new ImageThingy(IdGen.thingy());
        thingy.setName(ReadImageTask.extractFileName(path.getAbsolutePath()));
        thingy.setOwner(UserManager.getActiveUser());
         
        //copying the security properties from book and page
        if (selnovik != null) {
            thingy.copySecurityProperties(selnovik);
        }
                
        thingy.setData(ImageBox.imageToBytes(image));

        ImageBox imagebox = (ImageBox)CompFactory.getComponentByPageItem(thingy);
        
        // The box is attached to a Swing surface for a while so sizing can happen in context. It
        // is removed again before the edit adds it for real.
        if(pasteSurface instanceof SwingSurface) {
            ((Container) pasteSurface).add(imagebox);
        }
    
        int imageWidth = image == null ? 0 : image.getWidth();
        int imageHeight = image == null ? 0 : image.getHeight();
        
        imagebox.setSize(Math.round(imageWidth * zoom), Math.round(imageHeight * zoom));
        imagebox.setPosition(Math.round(p.x * zoom), Math.round(p.y * zoom));
                
        if(!(pasteSurface instanceof TableTopSurface)) {
           
            // Off the table top, a box that is misplaced is scaled to fit inside the page area,
            // keeping its aspect ratio. For example, an 800x400 image on a 600x900 page gives
            // horRatio 0.75, so the result is 600x300.
            if (selnovik != null && !selnovik.getContent().isCorrectlyPlaced(thingy)) {
                Insets margins = getPageMargins(pasteSurface.getPage());
                Dimension pageSize = getPageSize(selnovik, margins);
                float vertRatio = 1.0f, horRatio = 1.0f;

                if (pageSize.width < imageWidth) {
                    horRatio = ((float)pageSize.width / (float)imageWidth);
                }

                if (pageSize.height < imageHeight) {
                    vertRatio = ((float)pageSize.height / (float)imageHeight);
                }

                // The smaller of the two ratios is used, so both sides fit.
                if (vertRatio >= horRatio) {
                    imageWidth  = Math.round(imageWidth * horRatio);
                    imageHeight = Math.round(imageHeight * horRatio);
                }
                else {
                    imageWidth  = Math.round(imageWidth * vertRatio);
                    imageHeight = Math.round(imageHeight * vertRatio);
                }

                imagebox.setSize(Math.round(imageWidth * zoom), Math.round(imageHeight * zoom));
                // The box is moved left or up just far enough that its far edge stays inside the
                // right and bottom margins.
                p.x = Math.min(Math.round((pageSize.width - imageWidth + margins.left) * zoom), p.x);
                p.y = Math.min(Math.round((pageSize.height - imageHeight + margins.top) * zoom), p.y);
            }                
        }

        if(pasteSurface instanceof SwingSurface) {
            ((Container) pasteSurface).remove(imagebox);
        }
        // The final argument 1 is an operation type passed straight to AddDeleteComponentEdit.
        AddDeleteComponentEdit edit = new AddDeleteComponentEdit(editor,pasteSurface,imagebox, p,
                1);             
        edit.addComponent();
            
        return imagebox;        
    }

    /**
     * Returns image from given path. Prompts the user if the image
     * file is too big.
     * @param path Image path
     * @return BufferedImage or null
     */
    private BufferedImage getImageFromPath(File path) {
        BufferedImage image = null;
        
        // 1048576 bytes is 1 MiB. Files over this size are read fully into memory so the user can
        // shrink them or accept them.
        if(path.length() > 1048576L) {
            byte[] content = new byte[(int)path.length()];
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(path);
                // A single read call may return fewer bytes than the file holds; its return value
                // is not checked.
                stream.read(content); //read the whole image
                // The prompt repeats while the content is still too large. Answer 0 opens the
                // image editor, 1 accepts the content as it is, and 2 cancels. Any other answer
                // asks again.
                while (content.length > 1048576) {
                    JFrame owner = (editor.isFullScreen()) ? editor.getFullScreenWindow() : editor;
                    int res = ReadImageTask.displayOverSizeError(owner);
                    if (res == 0) {
                        ImageEditor imageEditor = ImageEditor.show(owner, content);
                        content = imageEditor.getSource();
                    }
                    else if (res == 1) {
                        break;
                    }
                    else if (res == 2) {
                        return null; //cancelling
                    }
                }
            }
            catch (IOException e) {
                Logger.getLogger(this.getClass()).error("", e);
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        Logger.getLogger(this.getClass()).error("", e);
                    }
                }
            }
            
            // An empty array here means the image editor returned no data, and this is treated as
            // a cancel.
            if (content.length == 0) {
                return null; //cancelling
            }
            
            image = ImageUtils.load(content);
        }
        else {
            try {
                image = ImageUtils.load(path);
            }
            catch (IOException e) {
                Logger.getLogger(this.getClass()).error("", e);
            }
        }
        
        return image;
    }
    
    /**
     * Creates an image box from an image, not a path.
     *@param image Rendered image
     *@param pastesurface Surface to paste image into
     *@param pastepoint Pasting point
     */
    public ImageBox createImageBox(RenderedImage image, 
                                     Surface pastesurface, 
                                     Point2D pastepoint) throws IOException{
        ImageBox component = null;
        // The image is written to a temporary PNG so the path-based method can be reused; the
        // finally block deletes the file even when an error occurs.
        File path = File.createTempFile("publisher", ".png"); 
        try {
            ImageIO.write(image, MimeType.PNG.getPrimaryExtension(), path);
            component = createImageBox(path, pastesurface, pastepoint);
            // This replaces the file-derived name, because the temporary file name has no meaning
            // to the user.
            component.getThingy().setName(LocaleBundle.loadText("lbl.InteractiveCompName.ImageBox"));
        }
        finally {
            path.delete();
        }
        return component;
    }
            
    public VideoBox createVideoBox(File videoFile, Surface surface,
            Point point) {
        
        // 6291456 bytes is 6 MiB. Bigger videos are rejected with a warning and the method returns
        // null.
        if (videoFile.length() > 6291456L) {
            String msg = LocaleBundle.loadText("Video.FileSize.Limit");
            String title = LocaleBundle.loadText("title.FileTooLarge");
            JOptionPane.showMessageDialog(editor, msg, title,
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }
        AddCommand videoBoxAction = new AddMediaCommand(editor, surface, point,
                2);
        VideoBox interactive = (VideoBox) videoBoxAction.execute();
        // This is a placeholder size of 50x50 for the media icon.
        interactive.setSize(50, 50);
        
        interactive.setPosition(point.x, point.y);
        AddDeleteComponentEdit edit = videoBoxAction.getEdit();
        // The operation type is changed to 5 after the command has built the edit.
        edit.setOperationType(5);
        MediaThingy thingy = (MediaThingy) interactive.getPageItem();

        String ext = SBFileView.getExtension(videoFile);
        thingy.setMimeType(MimeType.get(ext, "video"));
        String name = ReadImageTask.extractFileName(videoFile.getAbsolutePath());
        thingy.setName(name);
        InputStream video = null;
        try {
            video = new FileInputStream(videoFile);
            thingy.setData(video);
            // A thingy with no booklet has not been stored yet, so its page is persisted in a
            // separate transaction. Audio boxes skip this step.
            if (thingy.getBooklet() == null) { // Thingy is not saved yet
                DaoManager.startTransaction();
                DaoManager.getPageDao().makePersistent(thingy.getPageSafe());
                DaoManager.commitTransaction();
            }
        } catch (IOException ioe) {
            ExceptionHandler.handle(ioe);
        } finally {
            if (video != null) {
                try {
                    video.close();
                } catch (IOException e) {
                    Logger.getLogger(ComponentsDnDFactory.class).info(e.toString());
                }
            }
        }
        ObjectPropertyClearer.checkToClearProperties(editor, thingy, true);
        return interactive;
    }
    
    public AudioBox createAudioBox(File audioFile, Surface surface, Point point) {
        
        // This is the same 6 MiB limit as for video, using an audio-specific message.
        if (audioFile.length() > 6291456L) {
            String msg = LocaleBundle.loadText("audio.FileSize.Limit");
            String title = LocaleBundle.loadText("title.FileTooLarge");
            JOptionPane.showMessageDialog(editor, msg, title, JOptionPane.WARNING_MESSAGE);
            return null;
        }        
        AddCommand audioBoxAction = new AddMediaCommand (editor, surface, 
                point, 1);
        AudioBox interactive = (AudioBox) audioBoxAction.execute();
        interactive.setSize(50,50);
        
        interactive.setPosition(point.x, point.y);
        AddDeleteComponentEdit edit = audioBoxAction.getEdit();
        edit.setOperationType(5);
        
        MediaThingy thingy = interactive.getMediaThingy();

        String ext = SBFileView.getExtension(audioFile);
        thingy.setMimeType(MimeType.get(ext, "audio"));
        
        String name = ReadImageTask.extractFileName(audioFile.getAbsolutePath());
        thingy.setName(name);
        InputStream audio = null;
        try {
            audio = new FileInputStream(audioFile);
            thingy.setData(audio);
        } catch (IOException ioe) {
            ExceptionHandler.handle(ioe);
        } finally {
            if (audio != null) {
                try {
                    audio.close();
                } catch (IOException e) {
                    Logger.getLogger(ComponentsDnDFactory.class).info(e.toString());
                }
            }
        }
        ObjectPropertyClearer.checkToClearProperties(editor, thingy, true);
        return interactive;
    }
    
    /**
     * Creates Textbox from given path
     * @param path Path to the file
     * @param dropSurface Target surface
     * @param mDropPoint Drop point
     */
    public Textbox createTextBox(File path, 
                                 Surface dropSurface, 
                                 Point2D mDropPoint, 
                                 boolean updateTextItems){
        BufferedReader fileReader = null;
        try{
            StringBuffer buffer = new StringBuffer();
            fileReader  = new BufferedReader(new FileReader(path));
            String line = fileReader.readLine();
            while (line != null) {
                // Each line ends with '\n' after reading, so CRLF files become LF, and a final
                // line is always terminated.
                buffer.append(line).append('\n');
                line = fileReader.readLine();
            }
            Textbox textbox = createTextBox(buffer.toString(), dropSurface, dropSurface.getPage(), mDropPoint, updateTextItems, true);
            textbox.getTextThingy().setName(ReadImageTask.extractFileName(path.getAbsolutePath()));
            return textbox;            
        }
        catch(IOException e){
            // Read failures are only logged at debug level, and the method returns null.
            Logger.getLogger(ComponentsDnDFactory.class).debug("Error during textbox creation for file content " + path, e);           
            return null;
        } finally {
            if (fileReader != null) {
                try {                    
                    fileReader.close();
                } catch (IOException e) {
                    Logger.getLogger(ComponentsDnDFactory.class).debug(e.toString());
                }
            }     
        }                        
    }
    
    /**
     * Creates Textbox from given content type. Content type can be
     * either plain text or html document
     * @param content Text content
     * @param surface Drop Surface
     * @param page Target page
     * @param point Drop point
     * @param updateTextItems Specification to update textitems or not
     * @param undoable Whether to make edit undoable
     */
    public Textbox createTextBox(String content, Surface surface, 
                                 Page page, Point2D point, 
                                 boolean updateTextItems, boolean undoable) {

        Point p;
        
        // A null point means the box is placed at the origin.
        if (point == null) {
            p = new Point();
        }
        else {
            p = (Point) point.clone();
        }

        // With no surface the zoom is 1, so sizes are used unscaled.
        float zoom = surface == null ? 1 : (float)surface.getZoomFactor();
        Selnovik selnovik = editor.getActiveBook();
        
        TextThingy thingy = new TextThingy(IdGen.thingy());
        thingy.setName(LocaleBundle.getText("lbl.InteractiveCompName.TextBox"));
        
        thingy.setOwner(UserManager.getActiveUser());
         
        //copying the security properties from book and page
        if (selnovik != null) {
            thingy.copySecurityProperties(selnovik);
        }
        
        // Unfortunately, we have to insert text into both textboxes. The editorbox
        // is real and can be edited by user. The other one is used to compute the size
        // of the textbox
        Textbox textbox = CompFactory.getTextBox(thingy, true);
        textbox.getTextPane().setZoom(zoom);
        if(surface instanceof SwingSurface) {
            ((Container) surface).add(textbox);
        }
        
        try{            
            SBDocument doc = new SBDocument();                 
            // The book's font is used only on pages that belong to a book; tool pages fall back to
            // the default textbox font.
            if (selnovik != null && selnovik.getFont() != null && page.getBook() != null) {
                doc.setDefaultFontAttributes(selnovik.getFont().getFontAttributeSet(), true);
            }
            else {
                doc.setDefaultFontAttributes(Textbox.defaultFontAttrs, true);
            }
            
            if (content.contains(DOCUMENT_TAG)) {
                EditorKit kit = sizeCalculator.getEditorKit();           
                sizeCalculator.setDocument(doc); 
                                               
                // Markup is parsed into the measuring pane first, so text items that are not in
                // this book can be stripped before the textbox gets the markup.
                kit.read(new StringReader(content), doc, 0);
               
                handleSpecialTextItemCase(selnovik, sizeCalculator);
                textbox.insertMarkup(sizeCalculator.getText());
            } else {
                AttributeSet set = doc.getCharacterElement(0).getAttributes();
                textbox.getDocument().insertString(0, content, set);
                // Plain text also goes into the measuring pane so that its preferred size is based
                // on the same content.
                sizeCalculator.getDocument().insertString(0, content, set);
            }
        }
        catch(Exception e){
            Logger.getLogger(this.getClass()).debug(e.toString());           
        }
        
        textbox.saveTextToThingy(); //update thingy with markup (with tags)
        if (page.getBook() == null) { //tool page
            Util.deleteTextItemsMarkup(textbox, selnovik);
        }
        
        Dimension dim = sizeCalculator.getPreferredSize();
        // This converts measurements taken at 72 units per inch to the FontConverter DPI. Both
        // dimensions are capped at 100000.
        float dpiRatio = FontConverter.DPI / 72.0f;
        
        //the resulting scale is 72 points per inch so adjust the preview unit width
        //and add a bit to the width to make sure all text displays given that 
        //the displayed fonts are not necessarily the right size
        dim.width = Math.round(Math.min(dim.width * dpiRatio + 6, 100000));
        
        //the resulting scale is 72 points per inch so adjust the preview unit height
        //and add a bit to the height to make sure all text displays given that 
        //the displayed fonts are not necessarily the right size
        dim.height = Math.round(Math.min(dim.height * dpiRatio, 100000));
         
        textbox.setSize(Math.round(dim.width * zoom), Math.round(dim.height * zoom));
        textbox.setPosition(Math.round(p.x * zoom), Math.round(p.y * zoom));
        
        if (page.getBook() == null) {//tool page
            TextThingy textThingy = textbox.getTextThingy();
                
            float width = page.getWidth();            
            float height = page.getHeight();
            
            //query for database layout
            //starting the transaction
            boolean started = DaoManager.startTransaction();
            // Tool pages limit the box to the size of the standard "Letter" layout read from the
            // database, as well as to the page size.
            Layout US = DaoManager.getLayoutDao().getStandard("Letter");
            //committing the transaction
            DaoManager.commitTransaction(started);
            float defWidth = (float)US.getWidth();
            float defHeight = (float)US.getHeight();
            
            //bound by page size and default box size for tool page
            if (textThingy.getX() + textThingy.getWidth() > width || textThingy.getWidth() > defWidth){ //extends outside page
                //set the textbox width to new size               
                textThingy.setWidth(defWidth);
                //set to page width if closer to right than to current x
                if (textThingy.getX() + textThingy.getWidth() > width){ //extends outside page
                    textThingy.setX(width - textThingy.getWidth());
                }
                //recalc the height
                sizeCalculator.setSize(Math.round(Ruler.inchToPixel(defWidth)*(1f/dpiRatio)), Integer.MAX_VALUE);
                LinkedBlockView bv = (LinkedBlockView) sizeCalculator.getUI().getRootView(sizeCalculator).getView(0);
                bv.doLayout();
                dim = sizeCalculator.getPreferredSize();
                textThingy.setHeight(Ruler.pixelToInch(Math.round(dim.height * dpiRatio)));
            }
            
            if (textThingy.getY() + textThingy.getHeight() > height || textThingy.getHeight() > defHeight){ //extends outside page
                //set textbox to default or page height if text shorter                
                textThingy.setHeight(defHeight);
                //set to page height if closer to bottom than to current y
                if (textThingy.getY() + textThingy.getHeight() > height){
                    textThingy.setY(height - textThingy.getHeight());
                }
            }
            // The thingy's width and height may have changed above, so the size is set again here.
            textbox.setSize(textbox.getWidth(), textbox.getHeight());
        } 
        else if (selnovik != null && !selnovik.getContent().isCorrectlyPlaced(thingy)) {
            Insets margins = getPageMargins(page);
            Dimension pageSize = getPageSize(selnovik, margins);
            int w, h;

            // Text at least three quarters of the page width is wrapped at 75% of the page width
            // for measuring, while the box itself is given the full page width.
            if (Float.compare(dim.width, pageSize.width * 0.75f) >= 0) {
                sizeCalculator.setSize(Math.round(pageSize.width * 0.75f), Integer.MAX_VALUE);
                LinkedBlockView bv = (LinkedBlockView) sizeCalculator.getUI().getRootView(sizeCalculator).getView(0);
                bv.doLayout();
                dim = sizeCalculator.getPreferredSize();
                w = pageSize.width;
            }
            else {
                w = dim.width;
            }

            if (dim.height > pageSize.height) {
                h = pageSize.height;
            }
            else {
                // When the text fits, the height is given 33% extra as slack for font size
                // differences.
                h = Math.round(1.33f * dim.height);
            }

            textbox.setSize(Math.round(w * zoom), Math.round(h * zoom));
            p.x = Math.min(Math.round((pageSize.width - w + margins.left) * zoom), p.x);
            p.y = Math.min(Math.round((pageSize.height - h + margins.top) * zoom), p.y);
        }
        if(surface instanceof SwingSurface) {
            ((Container) surface).remove(textbox);
        }
        
        AddDeleteComponentEdit edit = new AddDeleteComponentEdit(editor, surface, textbox,
                p, 1);
        edit.setPage(page);
        edit.setRefreshTextItems(updateTextItems);
        edit.addComponent(undoable);
        
        textbox.layoutTextpane();
        
        // The caret is displayed after adding the text box but not placed in it
        textbox.getTextPane().requestFocus();
        textbox.getTextPane().setCaretPosition(0);
        // Make the text box visible
        textbox.getTextPane().scrollRectToVisible(new Rectangle());
        
        // Refresh the book's text items and their panes
        if (updateTextItems && page.getBook() != null) {
            if (selnovik != null && textbox.hasTextItems()) {
                if (page.isBookPage()) {
                    selnovik.getTextItemHandler().updateContentTextItems(false);
                }
                else if (page.isStudyGuidePage()) {
                    selnovik.getTextItemHandler().updateStudyguideTextItems(false);
                }
                editor.getEditorTabPane().getWeblinkPane().showWeblinks();
                editor.getEditorTabPane().getKeywordPane().showKeywords();
            }            
        }
        return textbox;
    }
    
    /**
     * Handles the text item in given HTML document, by checking its
     * existence in the book. If the textitem does not exist in the book
     * it will be turned into plain text.
     * @param selnovik Selnovik to check textitems for
     * @param editorPane HTML component which has the text document inside
     */
    protected static void handleSpecialTextItemCase(Selnovik selnovik, JTextComponent editorPane) {
        SBDocument document = (SBDocument)editorPane.getDocument();
        List<Element> textElems = document.getTextItemsInSelection(0, document.getLength());
        
        for (Element elem : textElems) {
            AttributeSet attrs = elem.getAttributes();
            boolean remove = false;
            int start = elem.getStartOffset();
            int end = elem.getEndOffset();
            int[] bounds = document.getTextItemBounds(start);
            
            if (attrs.isDefined("sbkw")) {
                String text = document.sbGetText(bounds[0], bounds[1] - bounds[0]);
                remove = selnovik.getKeywordByText(text) == null;
            }
            else if (attrs.isDefined("sbwl")) {
                String text = document.sbGetText(bounds[0], bounds[1] - bounds[0]);
                remove = selnovik.getWeblinkByText(text) == null;
            }
            
            // Remove text item if it doesn't exist in this book
            if (remove) {
                MutableAttributeSet a = new SimpleAttributeSet(attrs);
                XMLStyledDocument.removeSystemAttributes(a);
                document.setCharacterAttributes(start, end - start, a, true);
            }
        }
    }
    
    /**
     * Returns page margins for given page
     * @param page Page to get margins from
     */
    public static Insets getPageMargins(Page page) {
        if (page != null) {
            int topMargin = Ruler.inchToPixel(page.getBooklet().getTopMargin());
            int bottomMargin = Ruler.inchToPixel(page.getBooklet().getBottomMargin());
            int leftMargin, rightMargin;
            
            // Even-numbered pages are treated as left pages, so on those pages the outside margin
            // is on the left.
            if (page.getPageNumber() % 2 == 0) { //leftpage
                leftMargin = Ruler.inchToPixel(page.getBooklet().getOutsideMargin());
                rightMargin = Ruler.inchToPixel(page.getBooklet().getInsideMargin());
            }
            else { //rightpage
                leftMargin = Ruler.inchToPixel(page.getBooklet().getInsideMargin());
                rightMargin = Ruler.inchToPixel(page.getBooklet().getOutsideMargin());
            }

            return new Insets(topMargin, leftMargin, bottomMargin, rightMargin);
        }
        else {
            // A null page has no margins.
            return new Insets(0, 0, 0, 0);
        }
    }
    
    /**
     * Returns page size for given selnovik
     * @param selnovik Selnovik to get size from
     * @param margins Margins to adjust page size with
     */
    public static Dimension getPageSize(Selnovik selnovik, Insets margins) {
        // The result is in pixels, taken from the book's actual area minus the margins. It can be
        // negative if the margins are larger than the area.
        Rectangle2D.Float pageBounds = selnovik.getActualArea();
        int pageWidth = Ruler.inchToPixel((float)pageBounds.getWidth());
        int pageHeight = Ruler.inchToPixel((float)pageBounds.getHeight());

        pageWidth = pageWidth - margins.left - margins.right;
        pageHeight = pageHeight - margins.top - margins.bottom;
        
        return new Dimension(pageWidth, pageHeight);
    }
}

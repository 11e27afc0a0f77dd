/*
 * Lets the user pick an RTF file, converts its contents to the editor's XML text markup, and arms
 * the text-insertion tool with that content. actionPerformed drives the dialog and the tool
 * switching. The static getXMLFromRTFFile does the reading and conversion, reports failures itself
 * and returns null, so the caller knows to leave the tools alone.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

import sb.datatransfer.Util;
import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.ui.surface.SurfaceTool;
import sb.util.SBFileFilter;
import sb.util.bundle.LocaleBundle;

public class InsertTextFileAction extends SBAction {

	/**
	 * Message of the exception thrown for a malformed RTF file.
	 */
	protected static final String ERROR_MESSAGE = "Incorrect RTF Format!";

	private Editor editor;
	
    /**
     * The file chooser protected field.
     */
    protected JFileChooser openFileChooser;
	
    /**
     * Constructor
     */
    public InsertTextFileAction(Editor editor) {
        this.editor = editor;
    }
 
	@Override
    public String getActionKey() {
        return "mit.Editor.Insert.TextFile";
    }

	/**
	 * Create an acceptable RTF file filter.
	 */
	public void actionPerformed(ActionEvent e) {
		// The chooser is built on first use and then reused, so it keeps its last directory. It
		// offers only the RTF filter and accepts plain files only.
		if(openFileChooser == null) {
            FileFilter rtfFilter = new SBFileFilter(MimeType.RTF);
            openFileChooser = new JFileChooser();
            openFileChooser.setAcceptAllFileFilterUsed(false);
            openFileChooser.addChoosableFileFilter(rtfFilter);
            openFileChooser.setFileFilter(rtfFilter);
            openFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		if(openFileChooser.showOpenDialog(editor)==JFileChooser.APPROVE_OPTION){
			String xml = getXMLFromRTFFile(openFileChooser.getSelectedFile(), editor);
			// A null result means the conversion failed and the user was already told, so the
			// current tool stays unchanged.
			if(xml != null) {
				editor.getDrawingToolBar().reset();
				editor.getThingyToolBar().setActiveTool(SurfaceTool.INSERT_TEXT);
				editor.setActiveTool(SurfaceTool.INSERT_TEXT);				
				editor.setImportedTextContent(xml);
			}
		}
	}
	
	/**
	 * 
	 * 
	 * @param rtfFile File
	 * @return XML content from the RTF file
	 */
	public static String getXMLFromRTFFile(File rtfFile, Component editor) {		
		FileReader fileReader = null;
		String sbmlContent = null;
		try {	
			fileReader = new FileReader(rtfFile);
			
			sbmlContent = Util.convertRTFToSBML(fileReader);
		} catch (BadLocationException ble) {
			// Bad locations are only logged, and unlike I/O failures the user sees no dialog.
			Logger.getLogger(InsertTextFileAction.class).error("", ble);
			
			return null;
		} catch(IOException ioe) {
			String errorMsg = ioe.getMessage();			
			// Only an IOException whose message equals ERROR_MESSAGE gets localized text. Any
			// other message, such as one for a missing file, is shown as it is.
			if(ERROR_MESSAGE.equals(errorMsg)) {
				errorMsg = LocaleBundle.getText("action.InsertTextFileAction.incorrectFormatMsg");				
			}
			JOptionPane.showMessageDialog(editor, errorMsg);
			Logger.getLogger(InsertTextFileAction.class).error("", ioe);			
			return null;
		} finally {
			if(fileReader != null) {			
				try {
					fileReader.close();
				} catch (IOException e) {
					// A failure to close is logged at debug level and does not change the returned
					// content.
					Logger.getLogger(InsertTextFileAction.class).debug("", e);
				}
			}
		}		
		return sbmlContent;
	}
	
}

/*
 * Swaps a thingy between the media content it had before a fill and the content it has afterwards.
 * The constructor reads the new state (data hash, size, name and, for media thingies, MIME type)
 * from the thingy as it stands. The old hash comes from the caller, and the old size, name and
 * type come through the setters. Undo and redo both go through setData, which fetches the bytes
 * for the stored hash from HashCache and writes them and the stored attributes back. It then turns
 * the editor to the thingy, refreshes its outline node and repaints its rendered component.
 */
package sb.ui.undo.edits;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.ImageBox;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.MimeType;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.Surface;
import sb.util.FloatDimension;
import sb.util.HashCache;
import sb.util.bundle.LocaleBundle;

/**
 * Edit able to undo and redo filling a thingy with media content.
 */
public class FillMediaContentEdit extends SBAbstractEdit {

    private final Editor editor;
    protected Thingy thingy;
    protected String oldDataHash;
    protected String newDataHash;
    protected String oldName;
    protected String newName;
    protected FloatDimension oldSize;
    protected FloatDimension newSize;
    protected MimeType oldType;

    protected MimeType newType;

    public FillMediaContentEdit(Editor editor, Thingy thingy, String oldDataHash) {
        this.editor = editor;
        this.thingy = thingy;
        this.oldDataHash = oldDataHash;
        // The new state is read here, so the edit has to be constructed after the fill has already
        // been applied to the thingy.
        newDataHash = thingy.getThingyData().getCurrentHash();
        newSize = thingy.getSize();
        newName = thingy.getName();
        // Only media thingies carry a MIME type; for any other thingy newType stays null and
        // setData leaves the type alone.
        if (thingy instanceof MediaThingy) {
            newType = ((MediaThingy) thingy).getMimeType();
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        // Old size, name and type stay null unless their setters were called; setData then keeps
        // the current values and only swaps the data bytes.
        setData(HashCache.getData(oldDataHash), oldSize, oldName, oldType);
        super.undo();
    }

    @Override
    public void redo() throws CannotRedoException {
        setData(HashCache.getData(newDataHash), newSize, newName, newType);
        super.redo();
    }

    /**
     * The shared buffer is cleared before formatting, so text from an earlier call does not pile
     * up in front of the thingy's current name.
     */
    public String getPresentationName() {
        super.getPresentationName();
        this.buffer.delete(0, this.buffer.length());
        nameParams[0] = this.thingy.getName();
        this.nameFormatter.format(nameParams, this.buffer, this.position);
        return this.buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        if (nameFormatter == null) {
            nameParams = new Object[1];
            // Image thingies are checked first and get the image label; any other media thingy is
            // labelled audio or video according to isAudio.
            if (thingy instanceof ImageThingy) {
                this.nameFormatter = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.FillMediaContentEdit.ImageName"));
            } else if (thingy instanceof MediaThingy) {
                MediaThingy mediaThingy = (MediaThingy) thingy;
                if (mediaThingy.isAudio()) {
                    this.nameFormatter = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.FillMediaContentEdit.AudioName"));
                } else {
                    this.nameFormatter = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.FillMediaContentEdit.VideoName"));
                }
            }
        }
    }

    public void setOldSize(FloatDimension _oldSize) {
        this.oldSize = _oldSize;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public void setOldType(MimeType oldType) {
        this.oldType = oldType;
    }

    public void setNewType(MimeType newType) {
        this.newType = newType;
    }

    protected void setData(byte[] data, FloatDimension size, String name, MimeType mimeType) {
        // Data is always replaced, while size, name and type are written only when non-null, so a
        // null argument means keep the current value.
        thingy.setData(data);
        if (size != null) {
            thingy.setWidth(size.width);
            thingy.setHeight(size.height);
        }
        if (name != null) {
            thingy.setName(name);
        }
        if (thingy instanceof MediaThingy && mimeType != null) {
            ((MediaThingy) thingy).setMimeType(mimeType);
        }

        editor.getPagesHandler().turn(thingy);

        // The outline node is refreshed only when an outline view exists for the booklet of the
        // thingy's page.
        OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(thingy.getPageSafe().getBooklet());
        if (outlineView != null) {
            outlineView.nodeChanged(outlineView.findNodeForObject(thingy));
        }

        // Repainting happens only when the thingy has a rendered component that sits on a surface;
        // image boxes are first reset to their current width and height and their repetition is
        // handled.
        AbstractPageItemComponent comp = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(thingy);
        if (comp != null) {
            Surface surface = comp.getSurface();
            if (surface != null) {
                if (thingy instanceof ImageThingy) {
                    ImageBox imageBox = (ImageBox) comp;
                    imageBox.setSize(imageBox.getWidth(), imageBox.getHeight());
                    imageBox.handleRepetition();
                }
                ((Component) surface).repaint();
            }
        }
    }
}

/*
 * Shows a thumbnail, at most 100 pixels on a side, of the file last selected in the file chooser
 * it listens to. A folder change clears the stored file, and a selection change stores the new
 * one. Either change drops the cached thumbnail. The thumbnail is rebuilt at once when the
 * component is showing, or otherwise on the next paint.
 */
package sb.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * File chooser accessory that shows a thumbnail of the selected image.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {

    private static final int SIZE = 100;
    private ImageIcon thumbnail;
    private File file;

    public ImagePreview(JFileChooser fc) {
        setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
        fc.addPropertyChangeListener(this);
    }

    private void loadImage() {
        thumbnail = null;
        // A null file or a folder leaves the thumbnail null, so nothing is drawn and each later
        // paint tries again.
        if (file == null || !file.isFile()) {
            return;
        }
        ImageIcon icon = new ImageIcon(file.getPath());
        // Only images larger than SIZE on some side are scaled; smaller ones keep their own size.
        if (icon.getIconWidth() > SIZE || icon.getIconHeight() > SIZE) {
            // the longer side becomes SIZE
            if (icon.getIconWidth() >= icon.getIconHeight()) {
                // A -1 for the other side keeps the aspect ratio, so a 400x200 image becomes
                // 100x50.
                icon = new ImageIcon(icon.getImage().getScaledInstance(SIZE, -1, Image.SCALE_DEFAULT));
            } else {
                icon = new ImageIcon(icon.getImage().getScaledInstance(-1, SIZE, Image.SCALE_DEFAULT));
            }
        }
        thumbnail = icon;
    }

    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            file = null;
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            file = (File) e.getNewValue();
        } else {
            return;
        }
        thumbnail = null;
        if (isShowing()) {
            loadImage();
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        if (thumbnail == null) {
            loadImage();
        }
        if (thumbnail != null) {
            // Centres the icon but keeps it at least 5 pixels from the top and left edges,
            // matching the margin left by the preferred size.
            int x = Math.max(5, getWidth() / 2 - thumbnail.getIconWidth() / 2);
            int y = Math.max(5, getHeight() / 2 - thumbnail.getIconHeight() / 2);
            thumbnail.paintIcon(this, g, x, y);
        }
    }
}

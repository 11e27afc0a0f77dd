/*
 * Checks that printing the first of two linked text boxes paints the shared chain pane clipped to
 * that box's own section. The pane's paint is overridden to record the clip bounds instead of
 * drawing. The expected height is the root view's first fixed height times its zoom.
 */
package sb.ui.print;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

import sb.editor.comp.ChainEditorPane;
import sb.model.TextThingy;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.text.view.PrintableChain;
import sb.util.SBEditorKit;

public class PrintableTextboxTest {

    private static TextThingy box(String code) {
        TextThingy thingy = new TextThingy(code);
        thingy.setWidth(2);
        thingy.setHeight(1);
        return thingy;
    }

    /** A printed linked box is taller than its section; it paints the chain's pane cut to its section. */
    @Test
    public void linkedBoxPaintsOnlyItsSection() {
        TextThingy first = box("T1");
        TextThingy second = box("T2");
        // Both directions of the link are set by hand, so the test does not depend on either
        // setter also setting the other.
        first.setLinkChild(second);
        second.setLinkParent(first);
        final Rectangle[] clip = new Rectangle[1];
        ChainEditorPane pane = new ChainEditorPane(null, true) {
            @Override
            public void paint(Graphics g) {
                // Only the clip is recorded, so nothing is drawn into the image.
                clip[0] = g.getClipBounds();
            }
        };
        pane.setEditorKit(new SBEditorKit(true));
        PrintableTextbox box = new PrintableTextbox(null, first);
        new PrintableChain(new PrintableTextbox[] {box, new PrintableTextbox(null, second)}, pane, first);

        // The image is the box's own size, so painting stays in memory and no printer is needed.
        Graphics2D g = new BufferedImage(box.getWidth(), box.getHeight(), BufferedImage.TYPE_INT_ARGB).createGraphics();
        box.paintComponent(g);
        g.dispose();

        LinkedBlockView view = (LinkedBlockView) pane.getUI().getRootView(pane).getView(0);
        // The fixed height is scaled by the zoom and rounded to whole pixels, because the clip
        // height is an int.
        int section = Math.round(view.getFixedHeights()[0] * (float) view.getZoom());
        assertEquals(section, clip[0].height);
    }
}

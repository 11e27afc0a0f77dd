/*
 * Scrolls a component so that a given point ends up in the middle of its scroll pane's viewport.
 */
package sb.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class CenterCommand {
    public static void execute(JComponent component, JScrollPane scrollPane, Point tableTopPoint) {
        Dimension viewportSize = scrollPane.getViewport().getSize();
        // Builds a viewport-sized rectangle centred on the point: a point at (500, 400) in a 200
        // by 100 viewport gives a corner at (400, 350).
        int newX = (int) Math.round(tableTopPoint.x - viewportSize.width / 2.0);
        int newY = (int) Math.round(tableTopPoint.y - viewportSize.height / 2.0);
        // scroll the scroll pane so that the point of interest is at the center
        java.awt.Rectangle visRect = new java.awt.Rectangle(newX, newY, viewportSize.width, viewportSize.height);
        component.scrollRectToVisible(visRect);
        component.scrollRectToVisible(visRect);
    }
}

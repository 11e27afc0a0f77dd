/*
 * Stand-in for Quaqua's ch.randelshofer.quaqua.util.ViewportPainter (a Mac look and feel that no
 * registry serves): a UI that paints the viewport around its component.
 */
package ch.randelshofer.quaqua.util;

import java.awt.Graphics;

import javax.swing.JViewport;

public interface ViewportPainter {

    void paintViewport(Graphics g, JViewport viewport);
}

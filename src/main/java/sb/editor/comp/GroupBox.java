/*
 * Shows a group of page items as one nested component. On creation, each group member is turned
 * into a child component and stacked in a layered pane by its z value. In print mode, text, image
 * and nested group members get their printable variants. Most operations walk the children and
 * recurse into nested groups: zoom, text save and refresh, editability, page numbers, lookup and
 * styling. Resizing scales every child by the ratio of the new size to the last recorded size. The
 * reported width and height come from the cached union of the children's rectangles.
 */
package sb.editor.comp;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLayeredPane;

import sb.biz.DrmManager;
import sb.model.GroupThingy;
import sb.model.ImageThingy;
import sb.model.LineStyle;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.print.PrintableImageBox;
import sb.ui.print.PrintableTextbox;
import sb.ui.textbox.Textbox;
import sb.util.SEditorPane;

public class GroupBox extends GraphicsBox {
    /**
     * Union of the direct children's rectangles, in content coordinates. Null means it must be
     * recalculated. It is filled lazily by getWidth/getHeight and cleared by refreshMembersBounds.
     */
    protected Rectangle bounds;

    /**
     * Stores image boxes and text boxes.
     */
    protected JLayeredPane content = new JLayeredPane() {

        // A printable group is usually painted off screen, so it reports itself as showing to let
        // Swing paint its members anyway.
        @Override
        public boolean isShowing() {
            return super.isShowing() || printable;
        }
    };
    
    private final Editor editor;

    /**
     * One-pixel stroke with round caps and joins, and a dash-dot pattern: 4 on, 3 off, 1 on, 3
     * off.
     */
    protected static final BasicStroke borderStroke = new BasicStroke(1.0f,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2.0f,
            new float[] { 4.0f, 3.0f, 1.0f, 3.0f }, 0.0f);

    /**
     * Stores old width and old height to perform scaling on user resize.
     */
    protected int oldWidth = -1;
    /**
     * -1 in both fields means no size has been recorded yet; the first setSize only stores this
     * baseline.
     */
    protected int oldHeight = -1;

    /**
     * Chooses the printable member components in init and paints the members directly in
     * paintComponent.
     */
    protected boolean printable;

    public GroupBox(Editor editor, GroupThingy thingy) {
        this(editor, thingy, false);
    }

    public GroupBox(Editor editor, GroupThingy thingy, boolean printable) {
        super(editor, thingy);
        this.editor = editor;
        this.printable = printable;
        // Members are built only after the superclass constructor has run and both fields are
        // assigned, because init reads printable.
        init();
    }

    protected void init() {
        // BorderLayout gives the layered pane the whole group area; the members inside it keep
        // their own absolute bounds.
        setLayout(new BorderLayout());
        add(content);

        GroupThingy thingy = (GroupThingy) getThingy();
        for (Thingy member : thingy.getGroupMembers()) {
            PageItemComponent pageItemComp;
            if (printable) {
                if (member instanceof GroupThingy) {
                    pageItemComp = CompFactory.getGroupBox((GroupThingy) member,
                            true);
                } else if (member instanceof TextThingy) {
                    pageItemComp = new PrintableTextbox(
                            editor, (TextThingy) member);
                } else if (member instanceof ImageThingy) {
                    pageItemComp = new PrintableImageBox(
                            editor, (ImageThingy) member);
                } else {
                    // Other member types fall back to the factory, even in print mode.
                    pageItemComp = CompFactory.getComponentByPageItem(member);
                }
            } else {
                pageItemComp = CompFactory.getComponentByPageItem(member);
            }

            // The factory may return null, and such a member gets no component and is skipped.
            if (pageItemComp != null) {
                Component comp = (Component) pageItemComp;
                // All members share the default layer. Within it, member.getZ() is the position
                // index, so the order of the children follows the model.
                content.add(comp, JLayeredPane.DEFAULT_LAYER, member.getZ());
            }
        }
    }

    public void refreshMembersBounds() {
        // Drops the cached union so that the next getWidth/getHeight recomputes it from the
        // members' current geometry.
        bounds = null;
        Component[] components = content.getComponents();
        for (Component component : components) {
            if (component instanceof Textbox) {
                ((Textbox) component).saveTextToThingy();
            } else if (component instanceof GroupBox) {
                ((GroupBox) component).refreshMembersBounds();
            }

            // Sets each child's bounds to the values it already has. For a nested group, this
            // records its current size as the new scaling baseline.
            component.setBounds(component.getX(), component.getY(),
                    component.getWidth(), component.getHeight());
        }

        repaint();
    }
    
    public void refreshTextboxes() {
        Component[] components = content.getComponents();
        for (Component component : components) {
            if (component instanceof Textbox) {
                ((Textbox) component).refreshText();
            } else if (component instanceof GroupBox) {
                ((GroupBox) component).refreshTextboxes();
            }
        }
    }

    /**
     * Only text is zoomed here: editable textboxes go through their text pane, printable ones are
     * zoomed directly. Each text is then re-laid out. Nested groups recurse, and other children
     * are left alone.
     */
    public void setZoom(double zoomValue) {
        Component[] components = content.getComponents();
        for (Component component : components) {
            if (component instanceof Textbox) {
                ((Textbox) component).getTextPane().setZoom(zoomValue);
                ((Textbox) component).refreshText();
            } else if (component instanceof PrintableTextbox) {
                ((SEditorPane) component).setZoom(zoomValue);
                ((PrintableTextbox) component).refreshText();
            } else if (component instanceof GroupBox) {
                ((GroupBox) component).setZoom(zoomValue);
            }
        }
    }

    /**
     * Finds the first direct child, in content order, whose rectangle contains the click point;
     * the point must be in this group's coordinates. A textbox hit returns true. A media hit, or
     * no hit, returns false, even when a double click starts playback.
     */
    public boolean redirectMouseClicked(MouseEvent me) {
        Component[] components = content.getComponents();
        Component target = null;
        for (Component component : components) {
            SurfaceComponent surfaceComp = (SurfaceComponent) component;
            Rectangle r = new Rectangle(surfaceComp.getX(),
                    surfaceComp.getY(), surfaceComp.getWidth(),
                    surfaceComp.getHeight());
            
            if (r.contains(me.getPoint())) {
                target = component;
                break;
            }
        }
        
        if (target != null) {
            if (target instanceof Textbox) {
                Rectangle r = target.getBounds();
                Point p = me.getPoint();
                // Turns the click point into textbox-local coordinates before the scroll-mark
                // test. Example: a click at (50,40) on a textbox at (30,10) becomes (20,30).
                p.translate(-r.x, -r.y);
                Textbox textBox = (Textbox) target;
                textBox.scrollForMousePress(
                        textBox.checkMousePressForScrollMark(p));
                target.requestFocus();
                
                return true;
            } else if (target instanceof MultimediaComponentBox) {
                MediaClipMouseListener listener =
                        MultimediaComponentBox.getListener(editor);
                
                // Media plays only on a double click and only when its item is not empty.
                if (me.getClickCount() == 2) {
                    MultimediaComponentBox media =
                            (MultimediaComponentBox) target;
                    
                    Thingy thingy = media.getThingy();
                    if (!thingy.isEmpty()) {
                        listener.playMedia(media);
                    }
                }
            }
        }
        
        return false;
    }

    @Override
    public void setForeground(Color col) {
        super.setForeground(col);

        // Only direct children are updated here. Nested GroupBoxes pass the colour on through this
        // same override.
        for (Component component : content.getComponents()) {
            component.setForeground(col);
        }
    }

    @Override
    public void setBackground(Color col) {
        super.setBackground(col);

        for (Component component : content.getComponents()) {
            component.setBackground(col);
        }
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        super.setLineStyle(lineStyle);

        // Field initializers run after the superclass constructor, so content is still null for
        // any call made during that phase.
        if (content != null) {
            for (Component component : content.getComponents()) {
                // Textboxes get the two-argument form with false; every other child must be a
                // PageItemComponent, or the cast fails.
                if (component instanceof Textbox) {
                    ((Textbox) component).setLineStyle(lineStyle, false);
                } else {
                    ((PageItemComponent) component).setLineStyle(lineStyle);
                }
            }
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Records the new size as the baseline, so that a later setSize scales the members
        // relative to it.
        oldWidth = width;
        oldHeight = height;
    }

    @Override
    public void setSize(int width, int height) {
        // On the very first call, only the baseline is stored: no member is scaled and the size is
        // not applied.
        if (oldWidth == -1 && oldHeight == -1) {
            oldWidth = width;
            oldHeight = height;
            return;
        }

        float fWidth = width;
        float fHeight = height;
        float fOldWidth = oldWidth;
        float fOldHeight = oldHeight;

        // Scale factors relative to the last size. Example: a group going from 200x100 to 300x100
        // gives dw=1.5 and dh=1, so a child at x=20 with width 40 moves to x=30 with width 60.
        float dw = fWidth / fOldWidth;
        float dh = fHeight / fOldHeight;
        // If both ratios are exactly 1, nothing changes and the method returns early.
        if (Float.compare(dw, 1) == 0 && Float.compare(dh, 1) == 0) {
            return;
        }

        for (Component component : content.getComponents()) {
            AbstractPageItemComponent member =
                    (AbstractPageItemComponent) component;

            float icX = member.getX();
            float icY = member.getY();
            float icWidth = member.getWidth();
            float icHeight = member.getHeight();

            icX *= dw;
            icY *= dh;
            icWidth *= dw;
            icHeight *= dh;

            // Values are rounded after scaling, so repeated resizes can drift by a pixel.
            member.setSize(Math.round(icWidth), Math.round(icHeight));
            member.setPosition(Math.round(icX), Math.round(icY));
            if (member.getParent() != null) {
                member.getParent().repaint();
            }
        }
        // The new size becomes the baseline before the superclass applies it.
        oldWidth = width;
        oldHeight = height;
        super.setSize(width, height);

    }

    @Override
    public void setEditable(boolean editable) {
        for (Component component : content.getComponents()) {
            if (component instanceof Textbox) {
                Textbox textbox = (Textbox) component;
                // A textbox is editable only when there is an editor, DrmManager allows its text
                // item, and the caller asked for editing.
                textbox.setEditable(
                        editor != null &&
                        DrmManager.isEditable(textbox.getTextThingy()) &&
                        editable);
            } else if (component instanceof GroupBox) {
                ((PageItemComponent) component).setEditable(editable);
            }
        }
    }

    /**
     * Depth-first search: each child's page item is compared with member before its own children
     * are searched. Returns null if nothing matches.
     */
    public PageItemComponent getComponentByMember(Thingy member) {
        for (Component component : content.getComponents()) {
            PageItemComponent pic = (PageItemComponent) component;
            if (pic.getPageItem().equals(member)) {
                return pic;
            } else if (pic instanceof GroupBox) {
                PageItemComponent memberComp =
                        ((GroupBox) pic).getComponentByMember(member);
                if (memberComp != null) {
                    return memberComp;
                }
            }
        }

        return null;
    }

    public GroupThingy getGroupThingy() {
        return (GroupThingy) getThingy();
    }
    
    public boolean hasTextItems() {
        return getGroupThingy().hasTextItems();
    }

    public void saveTextToThingy() {
        Component[] components = content.getComponents();
        for (Component component : components) {
            if (component instanceof Textbox) {
                ((Textbox) component).saveTextToThingy();
            } else if (component instanceof GroupBox) {
                ((GroupBox) component).saveTextToThingy();
            }
        }
    }
    
    public void dirty() {
        Component[] components = content.getComponents();
        for (Component component : components) {
            if (component instanceof ImageBox) {
                ((ImageBox) component).dirty();
            } else if (component instanceof GroupBox) {
                ((GroupBox) component).dirty();
            }
        }
    }
    
    /**
     * Returns the first selected textbox, found depth-first in component order, or null.
     */
    public Textbox getActiveTextbox() {
        for (int i = 0; i < content.getComponentCount(); i++) {
            Component comp = content.getComponent(i);
            if (comp instanceof Textbox) {
                Textbox tb = (Textbox) comp;
                if (tb.isSelected() == true) {
                    return tb;
                }
            } else if (comp instanceof GroupBox) {
                Textbox tb = ((GroupBox) comp).getActiveTextbox();
                if (tb != null) {
                    return tb;
                }
            }
        }
        
        return null;
    }
    
    public void processPageNumber() {
        Component[] components = content.getComponents();
        for (Component component : components) {
            if (component instanceof Textbox) {
                ((Textbox) component).processPageNumber();
            } else if (component instanceof PrintableTextbox) {
                ((PrintableTextbox) component).processPageNumber();
            } else if (component instanceof GroupBox) {
                ((GroupBox) component).processPageNumber();
            }
        }
    }
    
    @Override
    public int getHeight() {
        // With no children, bounds stays null and the size set through the superclass is used.
        if (bounds == null) {
            calculateBounds();
        }
        return (bounds == null) ? super.getHeight() : bounds.height;
    }

    @Override
    public int getWidth() {
        if (bounds == null) {
            calculateBounds();
        }
        return (bounds == null) ? super.getWidth() : bounds.width;
    }
    
    /**
     * Recomputes the nested groups first, so that their getWidth/getHeight reflect their own
     * members. It then unites the rectangles of the direct children. Example: children at
     * (10,10,50,20) and (40,30,30,30) give x=10, y=10, width 60, height 50.
     */
    public void calculateBounds() {
        if (content != null) {
            bounds = null;
            Component[] comps = content.getComponents();
            for (Component comp : comps) {
                if (comp instanceof GroupBox) {
                    ((GroupBox) comp).calculateBounds();
                }
                if (bounds == null) {
                    bounds = new Rectangle(comp.getX(), comp.getY(),
                            comp.getWidth(), comp.getHeight());
                } else {
                    bounds.add(new Rectangle(comp.getX(), comp.getY(),
                            comp.getWidth(), comp.getHeight()));
                }
            }
        }
    }
    
    @Override
    public void paintComponent(Graphics g) {
        if (printable) {
            // In print mode, the members are painted directly, before the superclass painting, so
            // anything that paints is drawn over them.
            content.paintComponents(g);
        }

        super.paintComponent(g);
    }
    
    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        
        // Nested groups forward the cursor to their own members through this same override.
        for (Component comp : content.getComponents()) {
            comp.setCursor(cursor);
        }
    }
}

/*
 * Shows a logo in the top-right corner of a layered pane and opens a configured URL in the browser
 * when the logo is clicked. init reads the URL and tooltip from the "sb.custom" bundle, falling
 * back to field defaults, and loads the logo from LocaleBundle with a second key as fallback. The
 * logo is scaled to fit the combined height of the menu bar and the north toolbar area of the
 * child components. paint recomputes hoverArea on every repaint, and the mouse handlers read it to
 * switch the cursor and tooltip and to react to clicks. BannerObserver rescales the logo when the
 * pane is resized, gains or loses children, or fires a "logo" property change.
 */
package sb.ui.editor.affiliate;

import ijg.awt.DockableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

import sb.util.Browser;
import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.widget.TabbedSplitPane;

/**
 * A generic affiliate banner.
 * 
 */
public class AffiliateBanner extends JLayeredPane {

    /**
     * Size cap for the logo: it is scaled whenever it is taller than min(area height, 60) or wider
     * than 200.
     */
    public static final Dimension LOGO_SIZE = new Dimension(200, 60);
    /**
     * Substring looked for in child component names; a matching child must be a Container whose
     * layout is a DockableLayout.
     */
    private static final String CONTENT_PANE = "contentPane";

    protected TabbedSplitPane splitPane;
    protected ImageIcon logo;
    protected ImageIcon scaledLogo;
    protected String affiliateUrl =
        SelnovikConstants.SETTINGS.getString("url.selnovik");
    protected String tooltip = "Northwind Press Software";
    /**
     * Screen rectangle of the drawn logo, null until the first paint with a logo; mouse handlers
     * only hit-test against it.
     */
    protected Rectangle hoverArea; 

    /**
     * Constructor.
     * @param splitPane owner
     */
    public AffiliateBanner(TabbedSplitPane splitPane) {
        this.splitPane = splitPane;
        // init runs before the listeners are installed, while the pane still has no children, so
        // the first scale sees an area height of 0; the container listener rescales once children
        // arrive.
        init();
        initListeners();
    }

    /**
     * Initialize internal structures.
     */
    protected void init() {
        // Any failure, such as a missing bundle or key, keeps the current values; if only the
        // tooltip key is missing, the URL is already overridden and the tooltip stays the default.
        try {
            ResourceBundle affiliateProps =
                ResourceBundle.getBundle("sb.custom");
            affiliateUrl = affiliateProps.getString("affiliate.url");
            tooltip = affiliateProps.getString("affiliate.tooltip");
        } catch (Exception e) {
            Logger.getLogger(getClass()).info("Loading default affiliate data");
        }
        
        logo = LocaleBundle.getImageIcon("AffiliateLogo");

        // Falls back to a second image key when no affiliate logo is found.
        if (logo == null) {
            Logger.getLogger(getClass()).info("Loading default affiliate logo");
            logo = LocaleBundle.getImageIcon("dlg.Login.spslogo");
        }
        
        scaledLogo = scale(logo);
    }

    @Override
    public void paint(Graphics g) {
        // Drawn after super.paint so the logo sits on top of the child components; e.g. width 800
        // and icon width 150 give x = 800 - 150 - 3 = 647, a 3-pixel right margin.
        super.paint(g);
        if (scaledLogo != null) {
            hoverArea = new Rectangle(
                getWidth() - scaledLogo.getIconWidth() - 3, 0,
                scaledLogo.getIconWidth(), scaledLogo.getIconHeight());
            g.drawImage(scaledLogo.getImage(), hoverArea.x, hoverArea.y, null);
        }
    }

    /**
     * Installs banner listeners.
     */
    protected void initListeners() {
        // One observer handles resize, child add/remove and the bound "logo" property, and each of
        // them simply rescales.
        BannerObserver observer = new BannerObserver();
        addContainerListener(observer);
        addComponentListener(observer);
        addPropertyChangeListener("logo", observer);
        MouseInputAdapter mouseInputAdapter = new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Over the logo the component under the event gets a hand cursor and the tooltip;
                // elsewhere the cursors of this pane and all its children are reset so the hand
                // does not linger.
                if (hoverArea != null && hoverArea.contains(e.getPoint())) {
                    e.getComponent().setCursor(
                        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    setToolTipText(tooltip);
                } else {
                    setToolTipText(null);
                    setCursor(null);
                    Component[] comps = getComponents();
                    for (Component comp : comps) {
                        comp.setCursor(null);
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setToolTipText(null);
                setCursor(null);
                Component[] comps = getComponents();
                for (Component comp : comps) {
                    comp.setCursor(null);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (hoverArea != null && hoverArea.contains(e.getPoint())) {
                    Browser.openURL(affiliateUrl);
                }
            }
        };

        // Registered as both mouse and motion listener: clicks and exits arrive through the first,
        // movement through the second.
        addMouseListener(mouseInputAdapter);
        addMouseMotionListener(mouseInputAdapter);
    }

    /**
     * Scale banner according to owner logo toolbar size.
     */
    protected void updateBanner() {
        // Always scales from the original logo, not from scaledLogo, so repeated resizes do not
        // shrink it cumulatively or lose quality.
        scaledLogo = scale(logo);
        repaint();
    }

    /**
     * Returns logo which was rescaled according to user menubar size.
     * 
     * @param img original logo
     * @return updated image
     */
    protected ImageIcon scale(ImageIcon img) {
        try {
            int areaHeight = getAreaHeight();
            int width = img.getIconWidth();
            int height = img.getIconHeight();

            // Example: area height 45 and a 300x90 logo give threshold 45, so scaling is needed
            // and ratio 0.5 yields 150x45.
            int heightTreshold = Math.min(areaHeight, LOGO_SIZE.height);
            
            boolean needScale = (heightTreshold < height);
            needScale = needScale || (LOGO_SIZE.width < width);
            if (!needScale) {
                return img;
            }
            
            // The ratio depends only on height; a 250x40 logo under a threshold of 50 is scaled by
            // the width check with ratio 1.25, to 313x50.
            double ratio = heightTreshold / (double) height;
            height = (int) Math.round(height * ratio);
            width = (int) Math.round(width * ratio);

            return new ImageIcon(img.getImage().getScaledInstance(width, 
                height, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            // Any exception, including a null logo or a child layout that is not a DockableLayout,
            // returns null, and paint then draws nothing.
            return null;
        }
    }

    /**
     * Returns height of utility area (menubar and toolbars).
     * 
     * @return utility area height
     */
    protected int getAreaHeight() {
        // Sums the north-area height of every child whose name contains CONTENT_PANE and the
        // preferred height of every JMenuBar child; 0 with no children.
        int areaHeight = 0;
        if (getComponentCount() > 0) {
            Component[] comps = getComponents();
            DockableLayout layout;
            for (Component comp : comps) {
                if (comp.getName() != null
                    && comp.getName().contains(CONTENT_PANE)) {
                    layout = (DockableLayout) ((Container) comp)
                        .getLayout();
                    areaHeight += layout.getNorthArea().height;
                } else if (comp instanceof JMenuBar) {
                    areaHeight += comp.getPreferredSize().height;
                }
            }
        }
        return areaHeight;
    }

    /**
     * Every event it receives triggers updateBanner, which rescales and repaints.
     */
    class BannerObserver extends ComponentAdapter implements ContainerListener,
        PropertyChangeListener {

        @Override
        public void componentResized(ComponentEvent e) {
            updateBanner();
        }

        public void componentAdded(ContainerEvent e) {
            updateBanner();
        }

        public void componentRemoved(ContainerEvent e) {
            updateBanner();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            updateBanner();
        }
    }
}

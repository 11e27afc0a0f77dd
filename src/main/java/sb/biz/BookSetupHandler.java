/*
 * Works out the usable print area of a book from its paper size and margins, and moves or rescales
 * page content when the paper layout changes. doScaling and checkScalingOffscreen pick the driving
 * axis the same way and pass it to transformContent or checkContentOffscreen. Those two apply the
 * same position and size math, first to ideas and then to every thingy: one writes the results,
 * the other only reports whether anything would land off the page. doMove handles a shrinking page
 * by shifting thingies left and stacking items that fall below the bottom edge upward from near
 * the bottom. The instance methods clear the editor's selection before they change any thingy.
 */
package sb.biz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sb.editor.comp.IdeaComponent;
import sb.kit.XMLStyledDocument;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.Layout;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.util.HtmlEditorPane;

/**
 * Implements actions specific to setting up the book layout.
 */

public class BookSetupHandler {
    /**
     * Only the instance methods use this, to reach the selection model.
     */
    private final Editor editor;

    public BookSetupHandler(Editor editor) {
        this.editor = editor;
    }

    /**
     * Writes the result into the selnovik's own usable-area rectangle rather than returning one.
     * Only x depends on the page side; width and height subtract both margins of each axis. For
     * example, with paper width 8.5, inside margin 1 and outside margin 0.5, width is 7.0, and x
     * is 0.5 on a left-hand page and 1.0 otherwise.
     */
    public static void calculateUseableArea(Selnovik selnovik,
                                            boolean leftHandPage) {
        Booklet content = selnovik.getContent();
        Layout paperLayout = selnovik.getBookMetadata().getLayout();

        double paperwidth = paperLayout.getWidth();
        double paperheight = paperLayout.getHeight();

        if (leftHandPage) {
            selnovik.getUseableArea().x = content.getOutsideMargin();
        } else {
            selnovik.getUseableArea().x = content.getInsideMargin();
        }
        selnovik.getUseableArea().y = content.getTopMargin();
        selnovik.getUseableArea().width = paperwidth -
                (content.getInsideMargin() + content.getOutsideMargin());
        selnovik.getUseableArea().height = paperheight -
                (content.getBottomMargin() + content.getTopMargin());
    }

    /**
     * Setup book for editing.
     */
    public static void setup(Editor editor, Selnovik selnovik) {
        // Uses the right-hand page variant, so x comes from the inside margin.
        calculateUseableArea(selnovik, false);
    }

    /**
     * The axis whose size changes less supplies the scale factor, and the other axis gets
     * proportional padding. For example, going from 8.5 x 11 to 8.5 x 14, the width change of 0 is
     * not larger than the height change of 3. Content is therefore scaled by xRatio = 1 and padded
     * vertically. An old layout with zero width or height makes the ratio infinite or NaN.
     */
    public void doScaling(Selnovik selnovik, Layout newLayout,
                          Layout oldLayout, boolean doAutocorrect) {
        double oldWidth = oldLayout.getWidth();
        double oldHeight = oldLayout.getHeight();
        double newWidth = newLayout.getWidth();
        double newHeight = newLayout.getHeight();

        double xRatio = newWidth / oldWidth;
        double yRatio = newHeight / oldHeight;

        /* Determine the axis that will do the main scaling and the one
         * that does some padding */
        if (Math.abs(newWidth - oldWidth) <= Math.abs(newHeight - oldHeight)) {
            // Ties go to the width ratio, with padding applied only along y (xPadding 0, yPadding
            // 1).
            transformContent(selnovik, xRatio, 0, 1, newWidth, newHeight,
                             doAutocorrect);
        } else {
            transformContent(selnovik, yRatio, 1, 0, newWidth, newHeight,
                             doAutocorrect);
        }
    }

    /**
     * Makes the same axis choice as doScaling, so the answer describes what transformContent would
     * produce without autocorrection. Nothing is modified.
     */
    public static boolean checkScalingOffscreen(Selnovik selnovik,
                                                Layout newLayout,
                                                Layout oldLayout) {
        double oldWidth = oldLayout.getWidth();
        double oldHeight = oldLayout.getHeight();
        double newWidth = newLayout.getWidth();
        double newHeight = newLayout.getHeight();

        double xRatio = newWidth / oldWidth;
        double yRatio = newHeight / oldHeight;

        /* Determine the axis that will do the main scaling and the one
         * that does some padding */
        if (Math.abs(newWidth - oldWidth) <= Math.abs(newHeight - oldHeight)) {
            return checkContentOffscreen(selnovik, xRatio, 0, 1, newWidth,
                                         newHeight);
        } else {
            return checkContentOffscreen(selnovik, yRatio, 1, 0, newWidth,
                                         newHeight);
        }
    }

    /**
     * Returns true at the first item that would end up off the page. For ideas, only a y past
     * newHeight counts. For thingies, a position or far edge at or beyond either page edge counts,
     * and a value of exactly 0 also counts as off-page.
     */
    protected static boolean checkContentOffscreen(Selnovik selnovik,
                                                   double scale,
                                                   double xPadding,
                                                   double yPadding,
                                                   double newWidth,
                                                   double newHeight) {
        List items;
        Idea id;
        Booklet content = selnovik.getContent();

        items = new ArrayList(content.getIdeas());
        for (Iterator it = content.getIdeas().iterator(); it.hasNext(); ) {
            id = (Idea) it.next();
            // Ideas move only vertically: y is scaled, then pushed down in proportion to its share
            // of the new height. For example, with y 10, scale 1, newHeight 14 and yPadding 1, the
            // result is 10 + 10/14, about 10.71, which is still on the page.
            float newY = (float) (id.getY() * scale);

            float padding = (float) ((newY / newHeight) * yPadding);

            if ((newY + padding) > newHeight) {
                return true;
            }
        }
        items = new ArrayList(selnovik.getAllThingies());
        for (int i = 0; i < items.size(); i++) {
            Thingy thingy = (Thingy) items.get(i);

            float oldICWidth = thingy.getWidth();
            float oldICHeight = thingy.getHeight();

            // A thingy's position is not multiplied by scale; it only gains padding. For example,
            // with x 4, newWidth 8.5 and xPadding 1, x becomes about 4.47.
            float newx = thingy.getX();
            float padding = (float) ((newx / newWidth) * xPadding);
            newx += padding;
            float newy = thingy.getY();
            padding = (float) ((newy / newHeight) * yPadding);
            newy += padding;

            float newICWidth, newICHeight;
            // Media thingies keep their size; every other thingy is resized by the scale factor.
            if (thingy instanceof MediaThingy) {
                newICWidth = oldICWidth;
                newICHeight = oldICHeight;
            } else {
                newICWidth = (float) (oldICWidth * scale);
                newICHeight = (float) (oldICHeight * scale);
            }
            if (newx <= 0 || newx >= newWidth) {
                return true;
            }
            if (newy <= 0 || newy >= newHeight) {
                return true;
            }
            if (newx + newICWidth <= 0
                    || newx + newICWidth >= newWidth) {
                return true;

            }
            if (newy + newICHeight <= 0
                    || newy + newICHeight >= newHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same math as checkContentOffscreen but writes it back. With autoCorrection off,
     * values are stored as computed even when they leave the page. With it on, ideas past the
     * bottom go to just above newHeight, and thingies are clamped to the edges and then trimmed to
     * fit. Text thingies have their markup rescaled, and group thingies have their images cleared.
     */
    protected void transformContent(Selnovik selnovik, double scale,
                                    double xPadding, double yPadding,
                                    double newWidth, double newHeight,
                                    boolean autoCorrection) {
        List items;
        Idea id;
        Booklet content = selnovik.getContent();

        items = new ArrayList(content.getIdeas());
        for (Iterator it = content.getIdeas().iterator(); it.hasNext(); ) {
            id = (Idea) it.next();
            float newY = (float) (id.getY() * scale);

            float padding = (float) ((newY / newHeight) * yPadding);

            if ((newY + padding) > newHeight && autoCorrection) {
                // The 0.01 offset keeps the idea strictly above newHeight, so a later strict
                // comparison against the page height does not flag it.
                id.setY((float) (newHeight - 0.01));
            } else {
                id.setY(newY + padding);
            }
        }
        items.clear();
        // The selection is emptied before any thingy is repositioned or resized.
        editor.getSelectionModel().deselectAll();
        items = new ArrayList(selnovik.getAllThingies());
        // One pane is reused for every text thingy; each thingy gets a fresh XMLStyledDocument, so
        // text from a previous thingy does not carry over.
        HtmlEditorPane tempPane = new HtmlEditorPane();
        for (int i = 0; i < items.size(); i++) {
            Thingy thingy = (Thingy) items.get(i);

            float oldICWidth = thingy.getWidth();
            float oldICHeight = thingy.getHeight();

            float newx = thingy.getX();
            float padding = (float) ((newx / newWidth) * xPadding);
            newx += padding;
            float newy = thingy.getY();
            padding = (float) ((newy / newHeight) * yPadding);
            newy += padding;

            float newICWidth, newICHeight;
            if (thingy instanceof MediaThingy) {
                newICWidth = oldICWidth;
                newICHeight = oldICHeight;
            } else {
                newICWidth = (float) (oldICWidth * scale);
                newICHeight = (float) (oldICHeight * scale);
            }
            // The clamps run before setX/setY so the stored position is already corrected. A
            // position past the far edge is pulled back by the item's new width or height.
            if (newx < 0 && autoCorrection) {
                newx = 0;
            }
            if (newx > newWidth && autoCorrection) {
                newx = (float) (newWidth - newICWidth);
            }
            if (newy < 0 && autoCorrection) {
                newy = 0;
            }
            if (newy > newHeight && autoCorrection) {
                newy = (float) (newHeight - newICHeight);
            }
            thingy.setX(newx);
            thingy.setY(newy);
            // Size is trimmed against the corrected position. For example, with newx 7, width 3
            // and newWidth 8.5, the width becomes 1.5.
            if (newx + newICWidth > newWidth && autoCorrection) {
                newICWidth = (float) (newWidth - newx);
            }
            if (newy + newICHeight > newHeight && autoCorrection) {
                newICHeight = (float) (newHeight - newy);
            }
            thingy.setWidth(newICWidth);
            thingy.setHeight(newICHeight);
            if (thingy instanceof TextThingy) {
                tempPane.setDocument(new XMLStyledDocument());
                tempPane.setText(((TextThingy) thingy).getDataAsString());
                // Text markup is scaled by the same factor as the box, so content keeps its
                // proportion to the box size.
                tempPane.scaleContent((float) scale);
                ((TextThingy) thingy).setData(tempPane.getText());
            } else if (thingy instanceof GroupThingy) {
                GroupThingy gr = ((GroupThingy) thingy);
                // Group thingies are resized like other thingies and then have their images
                // cleared.
                gr.clearImages();
            }
        }
    }

    /**
     * Uses a single uniform factor, the smaller of the two ratios, for idea y, thingy x and y, and
     * non-media sizes, with no padding and no clamping. For example, from 8.5 x 11 to 6 x 11 the
     * factor is about 0.706, so a thingy at x 4 moves to about 2.82.
     */
    public void doScalingOld(Selnovik selnovik, Layout newLayout,
                             Layout oldLayout) {
        Booklet content = selnovik.getContent();
        double oldWidth = oldLayout.getWidth();
        double oldHeight = oldLayout.getHeight();
        double newWidth = newLayout.getWidth();
        double newHeight = newLayout.getHeight();

        double xRatio = newWidth / oldWidth;
        double yRatio = newHeight / oldHeight;
        double scale = Math.min(xRatio, yRatio);

        List items;
        Idea id;

        items = new ArrayList(content.getIdeas());
        for (Iterator it = content.getIdeas().iterator(); it.hasNext(); ) {
            id = (Idea) it.next();
            id.setY((float) (id.getY() * scale));
        }
        items.clear();
        editor.getSelectionModel().deselectAll();
        items = new ArrayList(selnovik.getAllThingies());
        HtmlEditorPane tempPane = new HtmlEditorPane();
        for (int i = 0; i < items.size(); i++) {
            Thingy thingy = (Thingy) items.get(i);

            float oldICWidth = thingy.getWidth();
            float oldICHeight = thingy.getHeight();

            float newx = (float) (thingy.getX() * scale);
            float newy = (float) (thingy.getY() * scale);

            float newICWidth, newICHeight;
            if (thingy instanceof MediaThingy) {
                newICWidth = oldICWidth;
                newICHeight = oldICHeight;
            } else {
                newICWidth = (float) (oldICWidth * scale);
                newICHeight = (float) (oldICHeight * scale);
            }
            thingy.setX(newx);
            thingy.setY(newy);
            thingy.setWidth(newICWidth);
            thingy.setHeight(newICHeight);
            if (thingy instanceof TextThingy) {
                tempPane.setDocument(new XMLStyledDocument());
                tempPane.setText(((TextThingy) thingy).getDataAsString());
                tempPane.scaleContent((float) scale);
                ((TextThingy) thingy).setData(tempPane.getText());
            }
        }
    }

    /**
     * Moves content which is somehow off-screen to a more reasonable position.
     *
     * @param newLayout The layout to use
     */
    public static void doMove(Selnovik selnovik, Layout newLayout,
                              Layout oldLayout) {
        // Reset to each thingy's own x before a move, so a thingy that is wider than the page and
        // starts left of newWidth - 0.25 keeps its x.
        float newx = 0f;
        // Only items that cross the new right or bottom edge are moved. Horizontal overflow is
        // fixed per thingy. Vertical overflow is resolved page by page by stacking items upward,
        // which can pull in neighbours that the moved items pass.
        Booklet content = selnovik.getContent();
        // The x given to a thingy at least as wide as the page whose left edge sits past newWidth
        // - 0.25.
        float overflowX = 0.5f;

        double oldWidth = oldLayout.getWidth();
        double oldHeight = oldLayout.getHeight();
        double newWidth = newLayout.getWidth();
        double newHeight = newLayout.getHeight();

        /* No move needed if not shrinking */
        if (oldWidth <= newWidth && oldHeight <= newHeight) {
            return;
        }

        /* Ideas and thingies that have to be moved horizontally or vertically */
        List toBeMovedX = new ArrayList(50);
        List toBeMovedY = new ArrayList(50);

        /* Ideas go into the list first */
        Collection ideas = content.getIdeas();
        for (Iterator ideaIt = ideas.iterator(); ideaIt.hasNext(); ) {
            Idea id = (Idea) ideaIt.next();
            // Ideas have a fixed height, converted with Ruler.pixelToInch before comparison. Ideas
            // are only checked vertically.
            if (id.getY() + Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT)
                    > newHeight) {
                toBeMovedY.add(id);
            }
        }

        // A thingy can land in both lists when it crosses both the right and the bottom edge.
        for (Iterator it = selnovik.getAllThingies().iterator();
             it.hasNext();) {
            Thingy thingy = (Thingy) it.next();
            if (thingy.getY() + thingy.getHeight() > newHeight) {
                toBeMovedY.add(thingy);
            }
            if (thingy.getX() + thingy.getWidth() > newWidth) {
                toBeMovedX.add(thingy);
            }
        }
        if (toBeMovedY.size() == 0 && toBeMovedX.size() == 0) {
            return;
        }
        // If some Thingies are outside right boundary, move them to the left.
        for (int i = 0; i < toBeMovedX.size(); i++) {
            if (toBeMovedX.get(i) instanceof Thingy) {
                Thingy thingy = (Thingy) toBeMovedX.get(i);
                if (thingy.getX() + thingy.getWidth() > newWidth) {
                    newx = thingy.getX();
                    // A thingy narrower than the page is right-aligned to the edge. For example,
                    // with newWidth 6, x 5 and width 2, x becomes 4. A thingy of width 7 keeps its
                    // x unless x is greater than 5.75, in which case x becomes overflowX.
                    if (thingy.getWidth() < newWidth) {
                        newx = (float) (newWidth - thingy.getWidth());
                    } else {
                        if (thingy.getX() > newWidth - 0.25) {
                            newx = overflowX;
                        }
                    }
                    thingy.setX(newx);
                }

            }
        }

        // If some items are outside lower boundary, stack them upwards from near the bottom
        List pendingY = new ArrayList(toBeMovedY);
        // Walks a snapshot, while toBeMovedY shrinks as items are placed. A later pending item on
        // an already-handled page therefore finds nothing left to move there.
        for (int i = 0; i < pendingY.size(); i++) {
            List alreadyMoved = new ArrayList(50);
            // Stacking restarts at 90% of the new height for each pending item. For example,
            // newHeight 10 gives a starting y of 9.
            float bottomY = (float) (newHeight * 0.9);
            Page page;
            if (pendingY.get(i) instanceof Thingy) {
                Thingy thingy = (Thingy) pendingY.get(i);
                page = thingy.getPage();
            } else {
                Idea id = (Idea) pendingY.get(i);
                page = id.getPage();
            }
            List pageContents = new ArrayList(page.getThingies());
            // Ideas share the stacking only on pages of BOOK-type booklets; elsewhere only
            // thingies are considered alongside the pending item.
            if (page.getBooklet().getType() == BookletType.BOOK) {
                pageContents.addAll(page.getIdeas());
            }
            Collections.sort(pageContents, PageItem.POSITIONAL_COMPARATOR);
            // The page contents are held in reverse positional-comparator order; the items to move
            // on this page keep that order.
            Collections.reverse(pageContents);
            List toBeMovedOnThisPage = new ArrayList(pageContents);
            toBeMovedOnThisPage.retainAll(toBeMovedY);

            float stepY = 0.25f;
            // The step is 0.25 unless the page is crowded. For example, with newHeight 10 and 40
            // items, the step is min(0.25, 8/40) = 0.2.
            stepY = (float) Math.min(stepY, 0.8 * newHeight / pageContents.size());

            // Each pass places the first remaining item at bottomY and moves bottomY up. It then
            // re-sorts the page, because the item's new y changes its place in the order.
            while (toBeMovedOnThisPage.size() > 0) {
                Object o = toBeMovedOnThisPage.get(0);
                if (o instanceof Thingy) {
                    ((Thingy) o).setY(bottomY);
                } else {
                    ((Idea) o).setY(bottomY);
                }
                alreadyMoved.add(o);
                bottomY -= stepY;
                toBeMovedOnThisPage.remove(o);
                // Removing from the outer list does not disturb the loop, which walks a copy
                // taken before any move.
                toBeMovedY.remove(o);

                Collections.sort(pageContents, PageItem.POSITIONAL_COMPARATOR);
                Collections.reverse(pageContents);

                // Walks from the start of the re-sorted list up to the item just placed, or an
                // already-moved one. Every item passed is queued for stacking as well, so moving
                // one item can pull others above it.
                int j = 0;

                while (j < pageContents.size()
                        && !pageContents.get(j).equals(o)
                        && !alreadyMoved.contains(pageContents.get(j))) {
                    if (!toBeMovedOnThisPage.contains(pageContents.get(j))) {
                        toBeMovedOnThisPage.add(pageContents.get(j));
                    }
                    if (!toBeMovedY.contains(pageContents.get(j))) {
                        toBeMovedY.add(pageContents.get(j));
                    }
                    j++;
                }
                // Dropping the placed item means it is no longer re-sorted or walked over. The
                // step size, however, was fixed from the original count.
                pageContents.remove(o);
            }
        }
    }
}

package sb.ui.surface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import sb.biz.UserManager;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.CompFactory;
import sb.editor.comp.GroupBox;
import sb.editor.comp.PageItemComponent;
import sb.model.Booklet;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.print.PrintableImageBox;
import sb.ui.print.PrintableMultiImageBox;
import sb.ui.print.PrintableSurface;
import sb.ui.print.PrintableTextbox;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.comparator.ZOrderComparator;

/**
 * Handles the task of "painting" a {@code Book}, {@code Page}, 
 * or table-top surface.
 */
public class Renderer {
  private final Editor editor;
  
  public Renderer(Editor editor) {
    this.editor = editor;
  }
  
  /** 
  * Renders the west and east pages of a booklet onto the table top.
  *
  * @param book
  *      the booklet from which we'll grab the pages
  * @param bookState
  *       Stores current state of viewed pages in a book.
  * @param tableTop
  *      the "custom" surface on which the book 
  *      pages are to be rendered.
  */
  public void render(
    Booklet book,
    BookletState bookState,
    TableTopSurface tableTop) 
  {
    if (book == null) {
      throw new IllegalArgumentException("Book parameter required.");
    }
    // Decoration is turned on before the pages are chosen.
    tableTop.setDecoration(true);

    // Establish the state of the tableTop and base the
    // state of the left and right pages on that.
    int westPageIndex = bookState.getWestPageIndex();
    setTableTopPages(book, westPageIndex, tableTop);

    /////////////////////////////////////////////////
    // Establish book contents and "paint" the pages
    /////////////////////////////////////////////////
    //render left
    Set<PageItem> westPageObjects = book.getPageThingiesAndIdeaItems(westPageIndex);
    Page westPage = bookState.getWestPage();
    
    // In whole-cover mode the west side shows the last page, the back cover, and the east side
    // shows page 0, the front. The west and east surfaces are left holding their earlier pages,
    // and only their contents change.
    if (tableTop.isShowEntireCover()) {
      // Show the front and back cover on the same surface
      westPage = book.getPages().get(book.getPages().size() - 1);
      westPageObjects = book.getPageThingiesAndIdeaItems(book.getPages().get(
          book.getPages().size() - 1));
    } else {
      tableTop.getWestBookPageSurface().setPage(westPage);
    }
    
    renderSurface(
        tableTop.getWestBookPageSurface(),
        westPage,
        westPageObjects);
    
    //render east
    Set<PageItem> eastPageObjects = book.getPageThingiesAndIdeaItems(westPageIndex + 1);
    Page eastPage = bookState.getEastPage();
    
    if (tableTop.isShowEntireCover()) {
      // Show the front and back cover on the same surface
      eastPage = book.getPages().get(0);
      eastPageObjects = book.getPageThingiesAndIdeaItems(book.getPages().get(0));
    } else {
      tableTop.getEastBookPageSurface().setPage(eastPage);
    }

    renderSurface(
        tableTop.getEastBookPageSurface(),
        eastPage,
        eastPageObjects);
    
    tableTop.getWestBookPageSurface().getSurfaceLinkManager().establishTextboxLinks();
    tableTop.getEastBookPageSurface().getSurfaceLinkManager().establishTextboxLinks();
  }
  
  /**
   * Set the pages for decoration and such.  Make sure to 
   * understand that due to the way the book is set up, 
   * pgIndex is a 0-base number that indexes to the left-hand
   * page.
   * 
   * @param book the book to render
   * @param westPageIndex left page of book on viewing surface
   * @param tableTop The surface where the book will be displayed.
   */
  public static void setTableTopPages(
      Booklet book,
      int westPageIndex,
      TableTopSurface tableTop) {

    tableTop.setBooklet(book);

    if (tableTop.isShowEntireCover()) {
      tableTop.showBothPages(); // Cover can be on a single surface
    } else {
      List<Page> pages = book.getPages();
      if (westPageIndex < 0) {
        tableTop.getWestBookPageSurface().clear();
        tableTop.showFrontCover();
      } else if (westPageIndex >= pages.size() - 1) {
        tableTop.getEastBookPageSurface().clear();
        tableTop.showBackCover();
      } else if (westPageIndex == 1) {
        tableTop.showInsideFrontCover();
      } else if (westPageIndex == pages.size() - 3) {
        tableTop.showInsideBackCover();
      } else {
        tableTop.showBothPages();
      }
    }
  }

  public void renderPagePair(
    Booklet book,
    BookletState bookState,
    int westPageIndex,
    TableTopSurface tableTop) 
  {
    bookState.setWestPageIndex(westPageIndex);
    render(book, bookState, tableTop);
  }

  public void renderBookPage(
    Booklet book,
    BookletState bookState,
    int pageIndex,
    TableTopSurface tableTop)
  {
    if (book == null) {
      throw new IllegalArgumentException("Book parameter required.");
    }

    // Maps any page index to the west index of its spread. Even indices go one lower: page 4 gives
    // west 3, page 0 gives west -1, which setTableTopPages treats as the front cover. Odd indices
    // are already the west page, for example 5 stays 5.
    int westPageIndex = (pageIndex % 2 == 0)
      ? pageIndex - 1
      : pageIndex;
    renderPagePair(book, bookState, westPageIndex, tableTop);
  }

  /**
  * Renders the components on the table top surface, based upon objects
  * in the table top page.
  */
  public void renderTableTop(TableTopSurface tabletop) {
    // The thingies are copied before clear(), so that clearing the surface cannot empty the list
    // about to be rebuilt. The list is sorted by z-order so that later items are added on top.
    List<Thingy> thingies = new LinkedList<>(tabletop.getPage().getThingies());
    tabletop.clear();
    if (editor != null) {
      editor.getSelectionModel().deselectAll();
    }
    if (thingies.isEmpty()) {
      return;
    }
    Collections.sort(thingies, ZOrderComparator.getPageItemSorder());
    SelnovikUser user = UserManager.getActiveUser();

    // Create each page item's corresponding component,
    // and add that corresponding component to the surface.
    for (Thingy thingy : thingies) {
      PageItemComponent pic = CompFactory.getComponentByPageItem(thingy);
      
      // An item can be edited only when neither the surface nor the item is restricted for the
      // active user.
      boolean editable = !tabletop.isRestricted() && !thingy.isRestricted(user);
      pic.setEditable(editable);

      if (thingy instanceof TextThingy) {
        // Relies on the factory returning a Textbox for every TextThingy. Any other type would
        // throw ClassCastException here.
        Textbox textBox = (Textbox) pic;
        textBox.getTextPane().setZoom(tabletop.getZoomFactor());
        textBox.setEnabled(editable);
        textBox.getTextPane().setEnabled(editable);
      }

      // Add the the corresponding component to the surface.
      tabletop.addPageItemComponent(pic);
      // The group is zoomed and its member bounds refreshed after it is added to the surface.
      if (pic instanceof GroupBox) {
        ((GroupBox)pic).setZoom(tabletop.getZoomFactor());
        ((GroupBox)pic).refreshMembersBounds();
      }
    }

    tabletop.revalidate();
    tabletop.repaint();
  }
  
  /**
  * Render the passed page, including its repeating thingies and ideas,
  * onto the specified surface.
  * @param page
  *  The page to rendered onto the specified surface.
  * @param surface
  *  The surface on which the page is rendered.
  */
  public void renderPage(Page page, Surface surface) {
    if (page == null) return;

    surface.setPage(page);

    ////////////////////////////////////////////////////////////
    // Establish book contents and "paint" the book
    ////////////////////////////////////////////////////////////
    Set<PageItem> pageItems = new HashSet<>(page.getAllPageThingiesAndRepeatingThingies());
    pageItems.addAll(page.getIdeas());

    this.renderSurface(surface, page, pageItems);

    surface.getSurfaceLinkManager().establishTextboxLinks();

    ((JComponent)surface).revalidate();
    ((Component)surface).repaint();
  }

  /**
  * Returns the color of the specified page.
  *
  * <ul>
  *   <li>Cover pages use the motif color; inside covers a lighter shade of it
  *   <li>By default, everything else is white
  * </ul>
  *
  * @param page page that needs page color
  */
  public static Color getPageColor(Page page) {
    if (page == null) return Color.WHITE;

    Color color;

    // Only a cover page uses the motif colour. If the book's motif has no colour, the default
    // motif's colour is used instead. An inside cover gets the lightened version.
    if (page.getPageType().isCover()) {
      color = MotifDecoration.getMotifColor(
        page.getBook().getMotifName());
      if (color == null) {
        color = MotifDecoration.getMotifColor(MotifDecoration.getDefaultMotifName());
      }
      if (page.getPageType().isInsideCover()) {
        color = getLighterShade(color);
      }
    }
    else {
      color = Color.WHITE;
    }

    return color;
  }

  protected static Color getLighterShade(Color source) {
    int red = source.getRed();
    int green = source.getGreen();
    int blue = source.getBlue();

    // Moves each channel halfway toward 255. For example, 100 becomes 100 + 77 = 177 and 255 stays
    // 255. The results never exceed 255, so the Color constructor accepts them.
    red += (255 - red) / 2;
    green += (255 - green) / 2;
    blue += (255 - blue) / 2;

    return new Color(red, green, blue);
  }

  public void renderPrintSurface(Surface surface, Page page) {
    // Pages with no booklet are skipped entirely, and the surface is not cleared.
    if (page == null || page.getBooklet() == null) return;

    Set<Thingy> thingies = new HashSet<>();

    // Only the page's own thingies are filtered; repeating thingies are added later. An empty
    // repeating image is still printed, because only media thingies are skipped there.
    thingies.addAll(page.getThingies());
    // Remove broken components from the printable list of thingies
    removeThingiesOutsidePrintableArea(thingies);

    // Now add only the repeating page thingies which are printable
    addRepeatingThingiesInsidePrintableArea(page, thingies);

    this.renderSurface(surface, page, thingies);

    // Some surfaces have no link manager
    if (surface.getSurfaceLinkManager() != null) {
      surface.getSurfaceLinkManager().establishTextboxLinks();
    }
  }

  /**
   * Builds the same printable set as renderPrintSurface but does not render it. Throws
   * NullPointerException on a null page.
   */
  public static Set<Thingy> getPrintableStudyguidePageComponents(Page page) {
    Set<Thingy> result = new HashSet<>();
    result.addAll(page.getThingies());

    // Remove broken components from the printable list of thingies
    removeThingiesOutsidePrintableArea(result);

    // Now add only the repeating page thingies which are printable
    addRepeatingThingiesInsidePrintableArea(page, result);

    return result;
  }

  /**
   * Removes media thingies and empty image thingies from the supplied set.
   */
  private static void removeThingiesOutsidePrintableArea(Set<Thingy> thingies) {
    Iterator<Thingy> it = thingies.iterator();
    while (it.hasNext()) {
      Thingy thingy = it.next();

      // Remove multimedia components and empty image components from printing
      if (thingy instanceof MediaThingy
          || thingy instanceof ImageThingy && ((ImageThingy) thingy).isEmpty()) {
        it.remove();
      }
    }
  }

  /**
   * Adds the page's repeating thingies, except multimedia ones, to the
   * supplied result set.
   * 
   * @param page The page whose repeating thingies are to be added to the collection
   * @param result The collection to which the page's repeating thingies will
   *  be added
   */
  private static void addRepeatingThingiesInsidePrintableArea(
    Page page,
    Set<Thingy> result) 
  {
    for (Thingy thingy : page.getRepeatingThingies()) {
      // Skip multimedia components
      if (thingy instanceof MediaThingy) {
        continue;
      }
      result.add(thingy);
    }
  }

   /**
   * Decide if the supplied surface should include scalable components on it.
   * 
   * @param surface
   */
  protected static boolean isScalableSurface(Surface surface) {
    return surface instanceof BookletPageSurface
      || surface instanceof TableTopSurface
      || surface instanceof StudyGuideSurface;
  }

  /**
  * Renders the specified objects on the given page and using the specified
  * surface to paint the given objects on.
  */
  public void renderSurface(
    Surface surface,
    Page page,
    Set<? extends PageItem> objects) 
  {
    // Temporarily turn off text edits capturing while rendering the page
    boolean ignore = TextEditsManager.ignoreTextEdits;
    // Rebuilding the page inserts text into text panes. With this flag set, those insertions are
    // not recorded as undoable user edits.
    TextEditsManager.ignoreTextEdits = true;
    surface.clear();
    
    // Selections on print surfaces do not affect the editor, so they are left alone.
    if (editor != null && !(surface instanceof PrintableSurface)) {
      editor.getSelectionModel().deselectAll();
    }
    
    surface.setBackground(getPageColor(page));

    // Sort all thingies by z-order
    List<PageItem> list = new LinkedList<>(objects);

    Collections.sort(list, ZOrderComparator.getPageItemSorder());
    for (PageItem pageItem : list) {
      addComponentToSurface(pageItem, surface);
    }
    
    // The rubber band manager is reset with the selections that remain after the rebuild. Surfaces
    // without a manager skip this step.
    if (surface.getRubberBandManager() != null) {
      surface.getRubberBandManager().cancelRubberBanding();
      surface.getRubberBandManager().init(surface.getSelectionModel().getSelections());
    }
    ((JComponent) surface).revalidate();
    // Restores the flag as it was on entry rather than forcing false, so a nested render inside an
    // outer render does not re-enable edit capture early. An exception thrown before this line
    // leaves the flag set to true.
    TextEditsManager.ignoreTextEdits = ignore;
  }

  private void addImageListComponentToSurface(
      ArrayList<ImageThingy> images,
      PrintableSurface surface)
  {
      PrintableMultiImageBox pageItemComponent = new PrintableMultiImageBox(editor, images);
      pageItemComponent.setVerticalBleedShift(surface.isShowBleed() ? 0.25f : 0);
      boolean isEven = surface.getPage().getPageNumber() % 2 == 0;
      PageType pt = surface.getPage().getPageType();
      // The back cover and the inside front cover take the even-page horizontal shift regardless
      // of their page number.
      if (pt.isBack() && pt.isCover() || pt.isInsideCover() && pt.isFront()) {
        isEven = true;
      }
      // The 0.25 shift applies only when bleed is shown. Vertically it always applies;
      // horizontally it applies only on even or even-treated pages.
      pageItemComponent.setHorizontalBleedShift(surface.isShowBleed() && isEven ? 0.25f : 0);

      surface.addPageItemComponent(pageItemComponent);
  }

  public void renderSurfaceNew(
      Surface surface,
      Page page,
      Set<? extends PageItem> objects) 
  {
    // Temporarily turn off text edits capturing while rendering the page
    boolean ignore = TextEditsManager.ignoreTextEdits;
    TextEditsManager.ignoreTextEdits = true;
    surface.clear();
    
    if (editor != null && !(surface instanceof PrintableSurface)) {
      editor.getSelectionModel().deselectAll();
    }
    
    surface.setBackground(getPageColor(page));

    // Sort all thingies by z-order
    List<PageItem> list = new LinkedList<>(objects);

    Collections.sort(list, ZOrderComparator.getPageItemSorder());
    
    ArrayList<ImageThingy> images = new ArrayList<>();
    
    for (PageItem pageItem : list) {
          // On a printable surface every image is pulled out of the z-order pass and drawn as one
          // combined box at the end. That box sits above all other items, whatever their z-order.
          if (surface instanceof PrintableSurface && pageItem instanceof ImageThingy) {
            images.add((ImageThingy) pageItem);
          } else {
            addComponentToSurface(pageItem, surface);
          }
    }
    
    if (surface instanceof PrintableSurface && images.size() > 0) {
        addImageListComponentToSurface(images, (PrintableSurface) surface);
    }
    
    if (surface.getRubberBandManager() != null) {
      surface.getRubberBandManager().cancelRubberBanding();
      surface.getRubberBandManager().init(surface.getSelectionModel().getSelections());
    }
    ((JComponent) surface).revalidate();
    TextEditsManager.ignoreTextEdits = ignore;
  }

  private void addThingyComponentToSurface(Thingy thingy, Surface surface) {
    PageItemComponent pageItemComponent;

    // Nothing is editable without an editor, for example when printing without one.
    boolean editable = editor != null
        && !surface.isRestricted()
        && !thingy.isRestricted(UserManager.getActiveUser());
    
    // Print rendering builds read-only components. Text and images use print-specific boxes, and
    // groups ask the factory for the print variant.
    if (surface instanceof PrintableSurface) {
      // Here we just want to print the TextThingy as is with 
      // no regard to selection or editing
      if (thingy instanceof TextThingy) {
        PrintableTextbox textBox = new PrintableTextbox(editor, (TextThingy)thingy);
        textBox.setZoom(surface.getZoomFactor());
        textBox.refreshText();
        textBox.setEditable(false);
        pageItemComponent = textBox;
      } else if (thingy instanceof ImageThingy) {
        pageItemComponent = new PrintableImageBox(editor, (ImageThingy)thingy);
      }  else if (thingy instanceof GroupThingy) {
        pageItemComponent = CompFactory.getGroupBox((GroupThingy)thingy, true);
      } else {
        pageItemComponent = CompFactory.getComponentByPageItem(thingy);
      }
    } else if (TextThingy.class.isAssignableFrom(thingy.getClass())) {
      boolean scalable = isScalableSurface(surface);

      Textbox textBox = CompFactory.getTextBox((TextThingy)thingy, scalable);
      textBox.getTextPane().setZoom(surface.getZoomFactor());
      textBox.refreshText();
      textBox.setEditable(editable);
      textBox.setEnabled(editable);
      textBox.getTextPane().setEditable(editable);
      pageItemComponent = textBox;
    } else {
      pageItemComponent = CompFactory.getComponentByPageItem(thingy);
    }
    
    // The bleed offset is applied only on editor surfaces. Printable surfaces elsewhere get it
    // only for combined image boxes.
    if (surface instanceof EditorSurface) {
      EditorSurface es = (EditorSurface) surface;
      pageItemComponent.setVerticalBleedShift(es.isShowBleed() ? 0.25f : 0);
      boolean isEven = es.getPage().getPageNumber() % 2 == 0;
      PageType pt = es.getPage().getPageType();
      if (pt.isBack() && pt.isCover() || pt.isInsideCover() && pt.isFront()) {
        isEven = true;
      }
      pageItemComponent.setHorizontalBleedShift(es.isShowBleed() && isEven ? 0.25f : 0);
    }
    
    // Add the the corresponding component to the surface.
    surface.addPageItemComponent(pageItemComponent);
    // Editability is set only on groups. Other components keep the factory default, except the
    // text boxes set above.
    if (pageItemComponent instanceof GroupBox) {
      pageItemComponent.setEditable(editable);
      ((GroupBox)pageItemComponent).setZoom(surface.getZoomFactor());
      ((GroupBox)pageItemComponent).refreshMembersBounds();
    }
  }
  
  private void addComponentToSurface(PageItem pageItem, Surface surface) {
    if (pageItem instanceof Idea) {
      AbstractPageItemComponent ideaComponent =
        (AbstractPageItemComponent)CompFactory.getComponentByPageItem(pageItem);

      // Place idea components 1/2" from the left edge
      int xCoord = Ruler.inchToPixel(0.5f);
      Rectangle bnds = ideaComponent.getBounds();
      ideaComponent.setBounds(xCoord, bnds.y, bnds.width, bnds.height);
      surface.addPageItemComponent(ideaComponent);
    }
    else if (pageItem instanceof Thingy) {
      addThingyComponentToSurface((Thingy)pageItem, surface);
    }
  }
}

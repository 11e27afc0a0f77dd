/*
 * Turns a Selnovik book into printed output, a PostScript file or a PDF file, using the choices
 * read from a PrintDialog. Construction reads the dialog settings into flags and builds an ordered
 * page list (book content, covers and study guide). Each print call then groups pages into sheets
 * through BindingProcessor, filters them by the selected fronts and backs, and hands them to a
 * PrintSurface that is printed as a Pageable through javax.print, or drawn into a PDF with iText.
 * Manual duplex runs two passes with a paper re-insert prompt between them. The scale factor and
 * the single-pages flag are static, so they are shared by all instances.
 */
package sb.ui.print;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

import org.apache.log4j.Logger;

import sb.dao.DaoException;
import sb.dao.DaoManager;
import sb.dialog.EducatingDialog;
import sb.model.Binding;
import sb.model.Layout;
import sb.model.MimeType;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Thingy;
import sb.model.Units;
import sb.ui.editor.Editor;
import sb.ui.surface.Renderer;
import sb.util.ExceptionHandler;
import sb.util.FloatDimension;
import sb.util.IdGen;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.SBFileFilter;
import sb.util.bundle.LocaleBundle;

public class BookPrinter
{
   private static final Logger LOGGER = Logger.getLogger(BookPrinter.class);
   enum PageSide { EVEN, ODD }

   /**
    * Manual duplex configuration codes compared against the value stored per printer;
    * printManualDuplex picks which sheets go in each pass and in what order by switching on them.
    */
   private static final int MANUAL_1_1 = 3;
   private static final int MANUAL_1_2 = 9;
   private static final int MANUAL_1_3 = 5;
   private static final int MANUAL_1_4 = 17;
   private static final int MANUAL_2_1 = 2;
   private static final int MANUAL_2_2 = 8;
   private static final int MANUAL_2_3 = 4;
   private static final int MANUAL_2_4 = 16;
   private static final int POINTS_PER_INCH = 72;
   private static final String CANCEL_PRINT_TO_PDF = "Cancel Print to PDF";

   /**
    * Sheet index to the pages drawn on that sheet. The filter methods read it by index from 0 to
    * size-1 and replace it with a new map whose keys are renumbered from 0.
    */
   private Map<Integer, List<Page>> sheets = new HashMap<Integer, List<Page>>();
   /**
    * Pages in print order, built once by setupPages during construction.
    */
   private List<Page> pages = new ArrayList<Page>();
   protected boolean printcovers = false;
   private boolean printbook = false;
   private boolean printstudyguide = false;
   private boolean coversOnly = false;
   private int pagesPerSheet = 1;
   private Binding binding = Binding.SADDLE;
   /**
    * Cleared after the no-printer warning, which also suppresses the paper re-insert prompt.
    */
   private boolean printersExist = true;
   private PrintSurface printSurface;
   /**
    * Hidden frame that hosts the print surface so pack() can lay it out; disposed after every
    * print call.
    */
   private JFrame jftemp = new JFrame();
   protected Selnovik selnovik;
   private final Editor editor;               // May be null
   protected PrintDialog dialog;
   private boolean goodPageRange;
   private boolean isArrowUp;

   /**
    * Static, so the last constructed printer sets it for all users of getPrintScaleFactor.
    */
   private static double printScaleFactor;

   /**
    * Static and reassigned at the start of each print call; true for perfect binding or PostScript
    * output.
    */
   private static boolean isSinglePages = true;

   public BookPrinter(Editor editor, PrintDialog dialog)
   {
      this.editor = editor;
      this.dialog = dialog;
      this.selnovik = dialog.selnovik;
      init();
   }

   /**
    * Order matters: reset clears earlier state, the flags must be set before setupPages reads
    * them, and the cover switch runs after the content switch so it overrides printcovers.
    * Example: printWhat 0 with printCover 1 ends with printbook true and printcovers false.
    * printWhat 8 is the page range case handled in setupContentPages.
    */
   private void init()
   {
      double scale = getScaling();
      setPrintScaleFactor(scale);
      reset();
      switch(this.dialog.getPrintWhat())
      {
         case 0:
            this.printbook = true;
            this.printcovers = true;
            this.printstudyguide = false;
            break;
         case 1:
            this.printbook = true;
            this.printstudyguide = true;
            break;
         case 2:
            this.printbook = false;
            this.printstudyguide = true;
            break;
         case 4:
            this.printbook = true;
            this.printstudyguide = true;
            break;
         case 8:
            this.printbook = true;
            break;
         default:
            break;
      }
      switch(this.dialog.getPrintCover())
      {
         case 0:
            this.coversOnly = false;
            this.printcovers = true;
            break;
         case 1:
            this.coversOnly = false;
            this.printcovers = false;
            break;
         case 2:
            this.coversOnly = true;
            break;
         default:
            break;
      }
      this.pagesPerSheet = this.dialog.getPagePerSheet();
      this.binding = this.dialog.getBinding();
      this.goodPageRange = setupPages(this.selnovik);
   }

   public int print(boolean preview)
   {
      return print(null, preview);
   }

   /**
    * Returns 0 on success, after a preview, or when the page range is rejected; -1 when the user
    * declines an oversized sheet; otherwise the code of the chosen duplex path. Double buffering
    * is turned off for the whole call and restored in finally, even when an exception is passed to
    * ExceptionHandler.
    */
   public int print(ProgressIndicator indicator, boolean preview)
   {
      int res = 0;
      RepaintManager currentManager = RepaintManager.currentManager(this.jftemp);
      currentManager.setDoubleBufferingEnabled(false);
      try
      {
         isSinglePages = this.dialog.getBinding() == Binding.PERFECT || this.dialog.isPrintToPostScript();
         if (!this.goodPageRange)
         {
            return res;
         }
         // Sheets must be built before the surface is created and before any filter runs over
         // them.
         this.bindSheets();

         this.printSurface = new PrintSurface(this.editor, this.selnovik, this.dialog);
         if (preview)
         {
            this.showPreview(this.printSurface);
            return res;
         }

         if (!this.checkPaperSize(indicator))
         {
            return -1;
         }

         this.printSurface.addPrintListener(indicator);
         this.jftemp.getContentPane().add(this.printSurface);
         this.jftemp.pack();
         this.jftemp.setVisible(false);

         // Converts editor pixels to 72 points per inch for printing.
         this.printSurface.setZoom(72.0 / Editor.PIXELS_PER_INCH);
         // Duplex 1 is manual two-pass printing, duplex 2 asks the printer for long-edge duplex,
         // and anything else prints one side only.
         if (this.dialog.getDuplex() == 1)
         {
            res = this.printManualDuplex(indicator);
         }
         else if (this.dialog.getDuplex() == 2)
         {
            res = this.printAutomaticDuplex(indicator);
         }
         else
         {
            res = this.printNoDuplex(indicator);
         }
         // Clears the front and back selections so the next print starts with all sheets.
         this.dialog.setSelectedFronts(null);
         this.dialog.setSelectedBacks(null);
      }
      catch(Exception ex)
      {
         ExceptionHandler.handle(ex);
      }
      finally
      {
         currentManager.setDoubleBufferingEnabled(true);
         this.jftemp.dispose();
         if (this.printSurface != null)
         {
            this.printSurface.removePrintListener(indicator);
         }
      }
      return res;
   }

   /**
    * Only checked when printing to a file. The sheet is compared with A4 for metric layouts or
    * Letter otherwise; if either dimension is larger, the user must confirm. A lookup failure is
    * logged and treated as acceptable, and the transaction is committed on every path.
    */
   private boolean checkPaperSize(ProgressIndicator indicator)
   {
      if (!this.dialog.isPrintToFile())
      {
         return true;
      }

      DaoManager.startTransaction();
      try
      {
         final boolean metric = this.selnovik.getBookMetadata().getLayout().isMetric();
         Layout page;
         if (metric)
         {
            page = DaoManager.getLayoutDao().getStandard("A4");
         }
         else
         {
            page = DaoManager.getLayoutDao().getStandard("Letter");
         }
         FloatDimension size = this.printSurface.getSheetSize();
         if (page.getWidth() < size.width || page.getHeight() < size.height)
         {
            String sizeValue = Units.getSizeRepresentation(metric, size.width, size.height);
            String message = LocaleBundle.getText("sb.ui.print.BookPrinter.TooBigSheet");
            message = MessageFormat.format(message, sizeValue);
            // Parents the confirmation to the progress dialog when it is on screen, so it is not
            // hidden behind it.
            Window owner = indicator != null && indicator.isVisible() ? indicator.getProgressDialog() : this.dialog;
            int res = EducatingDialog.showConfirmMessage(owner, Editor.getEditorId(), message, null, SelnovikUser.Education.TOO_BIG_SHEET, false);
            return res == JOptionPane.OK_OPTION;
         }
      }
      catch (Exception e)
      {
         LOGGER.error("", e);
      }
      finally
      {
         DaoManager.commitTransaction();
      }
      return true;
   }

   private void showPreview(PrintSurface printSurface)
   {
      printSurface.setSheets(this.sheets);
      Component previewDlg = new PrintPreviewDialog(printSurface, this.dialog);
      previewDlg.setVisible(true);
   }

   /**
    * Applies the front selection only; in this mode each flag maps to one sheet, not to a
    * front/back pair.
    */
   private int printNoDuplex(ProgressIndicator indicator)
   {
      if (indicator != null)
      {
         indicator.show();
      }
      this.filterSelectedSheets(this.dialog.getSelectedFronts());
      this.printSurface.setSheets(this.sheets);
      return this.print(this.selnovik);
   }

   /**
    * Returns -1 without printing when the filtered selection leaves no sheets. Auto flip is reset
    * afterwards so later prints on the same surface do not inherit it.
    */
   private int printAutomaticDuplex(ProgressIndicator indicator)
   {
      int res = -1;
      if (indicator != null)
      {
         indicator.show();
      }

      this.filterSelectedSheetsDuplex();
      if (this.sheets.isEmpty())
      {
         return res;
      }

      this.printSurface.setSheets(this.sheets);

      if (needsFlipped(this.pagesPerSheet, this.dialog))
      {
         this.printSurface.setAutoFlip(true);
         res = this.print(this.selnovik);
         this.printSurface.setAutoFlip(false);
      }
      else
      {
         this.printSurface.setAutoFlip(false);
         res = this.print(this.selnovik);
      }
      return res;
   }

   /**
    * Prints the first side, prompts the user to re-insert the paper, then prints the second side.
    * Returns 0 when both passes succeed and 2 when either pass returns -1.
    */
   private int printManualDuplex(ProgressIndicator indicator)
   {
      int duplexParms = retrieveManualDuplexParameters(this.dialog);
      // No stored setting, or a lookup error, falls back to MANUAL_1_1.
      if (duplexParms == 0)
      {
         duplexParms = (byte) MANUAL_1_1;
      }

      // Values above 32 carry an extra flag: for example 37 becomes configuration 5 (MANUAL_1_3)
      // with isArrowUp set.
      if (duplexParms > 32)
      {
         duplexParms = duplexParms - 32;
         this.isArrowUp = true;
      }

      LOGGER.info("PRINT CONFIGURATION NUMBER: "+duplexParms);
      Map<Integer, List<Page>> newMapFront;
      Map<Integer, List<Page>> newMapBack;
      boolean needsPaperFlip;

      if (indicator != null)
      {
         indicator.show();
      }

      // Each case chooses which half (even or odd sheet indices) prints first, whether either half
      // is reversed, and whether the user is told to flip the stack before the second pass.
      switch (duplexParms)
      {
         // 1-2
         case MANUAL_1_1: // normal duplex, turn Vert
            newMapFront = this.filterMap(PageSide.ODD);
            newMapBack = this.filterMap(PageSide.EVEN);
            needsPaperFlip = false;
            break;

         case MANUAL_1_2: // turn horiz
            newMapFront = this.filterAndReverseMap(PageSide.EVEN);
            newMapBack = this.filterMap(PageSide.ODD);
            needsPaperFlip = false;
            break;

         case MANUAL_1_3: // turn hoz without reverse
            newMapFront = this.filterMap(PageSide.EVEN);
            newMapBack = this.filterMap(PageSide.ODD);
            needsPaperFlip = true;
            break;

         case MANUAL_1_4: // normal duplex, turn Vert, reverse pages
            newMapFront = this.filterAndReverseMap(PageSide.EVEN);
            newMapBack = this.filterAndReverseMap(PageSide.ODD);
            needsPaperFlip = true;
            break;

         // 2-1
         case MANUAL_2_4: // normal duplex, right
            newMapFront = this.filterAndReverseMap(PageSide.ODD);
            newMapBack = this.filterAndReverseMap(PageSide.EVEN);
            needsPaperFlip = true;
            break;

         case MANUAL_2_1: // normal duplex, left
            newMapFront = this.filterMap(PageSide.ODD);
            newMapBack = this.filterAndReverseMap(PageSide.EVEN);
            needsPaperFlip = false;
            break;

         case MANUAL_2_2: // flip hoz, and reverse
            newMapFront = this.filterAndReverseMap(PageSide.ODD);
            newMapBack = this.filterMap(PageSide.EVEN);
            needsPaperFlip = false;
            break;

         case MANUAL_2_3: // flip hoz, no reverse
            newMapFront = this.filterMap(PageSide.ODD);
            newMapBack = this.filterMap(PageSide.EVEN);
            needsPaperFlip = true;
            break;

         default:
            throw new RuntimeException("Invaild duplexParms: " + duplexParms);
      }

      //print the first
      if (newMapFront.size() > 0)
      {
         this.printSurface.setSheets(newMapFront);
         if (this.print(this.selnovik) == -1)
         {
            return 2;
         }
      }

      if (newMapBack.size() > 0)
      {
         //print the second
         if (newMapFront.size() > 0)
         {
            if (indicator != null)
            {
               this.printSurface.removePrintListener(indicator);
               indicator.hide();
            }

            this.promptPaperReInsert(needsPaperFlip);

            if (indicator != null)
            {
               indicator.show();
            }
         }

         this.printSurface.setSheets(newMapBack);

         // The flip on the second pass depends only on pages per sheet and duplex mode; see
         // needsFlipped.
         if (needsFlipped(this.pagesPerSheet, this.dialog))
         {
            this.printSurface.setFlip(true);
            int retval = this.print(this.selnovik);
            this.printSurface.setFlip(false);
            if (retval == -1)
            {
               return 2;
            }
         }
         else
         {
            this.printSurface.setFlip(false);
            if (this.print(this.selnovik) == -1)
            {
               return 2;
            }
         }
      }
      return 0;
   }

   /**
    * Reads the per-printer value stored under "DUPLEX:" plus the printer name. Returns 0 when
    * nothing is stored or the DAO fails, and the transaction is committed either way.
    */
   public static byte retrieveManualDuplexParameters(PrintDialog dlg)
   {
      byte retval = 0;
      try
      {
         DaoManager.startTransaction();
         String value = DaoManager.getSystemParameterDao().get("DUPLEX:" + dlg.getSelectedPrinterName());
         if (value != null)
         {
            retval = Byte.parseByte(value);
         }
      }
      catch (DaoException e)
      {
         // fall back to the default configuration
      }
      finally
      {
         DaoManager.commitTransaction();
      }
      return retval;
   }

   /**
    * File output never flips. Otherwise 1 or 4 pages per sheet gives true in manual duplex, and
    * every other count gives true in other modes. Example: 2 pages per sheet with automatic duplex
    * gives false, negated to true.
    */
   private static boolean needsFlipped(int pagesPerSheet, PrintDialog dlg)
   {
      if (dlg != null && dlg.isPrintToFile())
      {
         return false;
      }
      boolean retval = false;
      if(pagesPerSheet == 1 || pagesPerSheet == 4)
      {
         retval = true;
      }
      if(dlg != null && dlg.getDuplex() == 1)
      {
         return retval;
      }
      return !retval;
   }

   /**
    * Always returns a fixed 1.0.
    */
   private static double getScaling()
   {
      return 1.0;
   }

   /**
    * Collects one half of the sheets in ascending order. EVEN takes indices 1, 3, 5 (the backs)
    * and ODD takes 0, 2, 4 (the fronts). Selection arrays are indexed per pair (i/2), and null
    * means everything is selected. Example: four sheets with fronts {true,false} and ODD gives
    * sheet 0 only, as key 0.
    */
   private Map<Integer, List<Page>> filterMap(PageSide side)
   {
      final boolean[] fronts = this.dialog.getSelectedFronts();
      final boolean[] backs = this.dialog.getSelectedBacks();
      Map<Integer, List<Page>> m = new HashMap<Integer, List<Page>>();
      int counter = 0;
      for(int i = 0; i < this.sheets.size(); i++)
      {
         switch(side)
         {
            case EVEN:
               if (backs != null)
               {
                  assert(backs.length >= i/2) : "backs.length = "+backs.length+" i / 2 = "+(i/2);
                  if (!backs[i/2])
                  {
                     break;
                  }
               }
               if((i+1) % 2 == 0)
               {
                  m.put(counter++, this.sheets.get(i));
               }
               break;
            case ODD:
               if (fronts != null)
               {
                  assert(fronts.length >= i/2) : "fronts.length = "+fronts.length+" i / 2 = "+(i/2);
                  if (!fronts[i/2])
                  {
                     break;
                  }
               }
               if((i+1) % 2 != 0)
               {
                  m.put(counter++, this.sheets.get(i));
               }
               break;
            default: break;
         }
      }
      return m;
   }

   /**
    * Same selection as filterMap, but it walks from the last sheet down, so key 0 holds the
    * highest matching sheet. Example: four sheets with EVEN gives key 0 for sheet 3 and key 1 for
    * sheet 1. An empty selection array counts as selecting everything.
    */
   private Map<Integer, List<Page>> filterAndReverseMap(PageSide side)
   {
      final boolean[] fronts = this.dialog.getSelectedFronts();
      final boolean[] backs = this.dialog.getSelectedBacks();
      Map<Integer, List<Page>> m = new HashMap<Integer, List<Page>>();
      int counter = 0;
      for(int i = this.sheets.size() -1; i >=0; i--)
      {
         switch(side)
         {
            case EVEN:
               if (backs != null && backs.length > 0)
               {
                  assert(backs.length >= i/2) : "backs.length = "+backs.length+" i / 2 = "+(i/2);
                  if (i/2 > backs.length || !backs[i/2])
                  {
                     break;
                  }
               }
               if((i+1) % 2 == 0)
               {
                  m.put(counter++, this.sheets.get(i));
               }
               break;
            case ODD:
               if (fronts != null && fronts.length > 0)
               {
                  assert(fronts.length >= i/2) : "fronts.length = "+fronts.length+" i / 2 = "+(i/2);
                  if (i/2 > fronts.length || !fronts[i/2])
                  {
                     break;
                  }
               }
               if((i+1) % 2 != 0)
               {
                  m.put(counter++, this.sheets.get(i));
               }
               break;
            default: break;
         }
      }
      return m;
   }

   private void reset()
   {
      this.sheets.clear();
      this.pages.clear();
   }

   /**
    * Covers-only mode builds its own page list and skips page number refresh.
    */
   private boolean setupPages(Selnovik book)
   {
      if(this.coversOnly)
      {
         this.setupCoversOnly(book);
         return true;
      }

      book.refreshPageNumbers();

      if (this.printbook)
      {
         this.setupContentPages(book);
      }

      // Study guide pages go right after the last CONTENT_PAGE. With no content page the default
      // is two before the end, clamped to 0. Example: [FC, IFC, C1, C2, IBC, BC] inserts at 4,
      // before the inside back cover.
      if (this.printstudyguide && book.getStudyGuide() != null)
      {
         List<Page> sgpages = setupSGPages(book);

         int index = this.pages.size() - 2;
         for (int i = this.pages.size() - 1; i >= 0; i--)
         {
            Page page = this.pages.get(i);
            if (PageType.CONTENT_PAGE.equals(page.getPageType()))
            {
               index = i + 1;
               break;
            }
         }
         if (index < 0)
         {
            index = 0;
         }
         this.pages.addAll(index, sgpages);
         return true;
      }
      return true;
   }

   /**
    * Create the study guide component
    *
    * @return a List containing the pages making up the study guide component
    */
   private List<Page> setupSGPages(Selnovik book)
   {
      List<Page> sgpages = new ArrayList<Page>();
      for (Page contentpage : book.getStudyGuide().getPages())
      {
         PageType type = contentpage.getPageType();
         if (type.isCover() && !this.printcovers)
         {
            continue;
         }
         sgpages.add(contentpage);
      }

      if (this.pages.isEmpty() && this.printcovers)
      {
         Page emptyPage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);
         sgpages.add(sgpages.size() - 1, emptyPage);
      }

      return sgpages;
   }

   /**
    * Copies the page list so removing pages for a range does not change the book.
    */
   private void setupContentPages(Selnovik book)
   {
      List<Page> bookpages = new ArrayList<Page>(book.getContent().getPages());

      // Range printing: page n sits at index n+1 because of the two front cover pages. Example
      // with pages 1 to 8 plus two covers at each end, start 3 and end 5: indices 7 onward are
      // removed until the inside back cover moves into slot 7, then index 2 is removed twice,
      // leaving FC, IFC, 3, 4, 5, IBC, BC.
      if (this.dialog.getPrintWhat() == 8)
      {
         int i = this.dialog.getEndPage() + 2;// + first two cover pages
         while(i < bookpages.size())
         {
            bookpages.remove(i);
            if (!bookpages.get(i).getPageType().equals(PageType.CONTENT_PAGE))
            {
               break; // don't remove back cover
            }
         }

         for(int i1 = 0; i1 < this.dialog.getStartPage() - 1; i1++)
         {
            bookpages.remove(2);
         }
      }

      for (Page contentpage : bookpages)
      {
         PageType type = contentpage.getPageType();
         if (type.isCover() && !this.printcovers)
         {
            continue;
         }
         this.pages.add(contentpage);
      }
   }

   /**
    * Adds one set of four cover pages per copy in back, inside back, front, inside front order.
    * Study guide covers use one shared blank page for both inside sides. Copies are produced here,
    * so preparePrintAttrs asks the printer for a single copy. Binding is forced to saddle.
    */
   private void setupCoversOnly(Selnovik book)
   {
      Page emptyPage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);
      int coverType = this.dialog.getSelectedCoversType();
      int copies = this.dialog.getNumberOfCopies();

      if (coverType == 0)
      {
         List<Page> bp = book.getContent().getPages();
         for (int ii=0 ; ii < copies; ii++)
         {
            this.pages.add(bp.get(bp.size()-1)); // back cover
            this.pages.add(bp.get(bp.size()-2)); // inside back cover
            this.pages.add(bp.get(0)); // front cover
            this.pages.add(bp.get(1)); // inside front cover

         }
      }
      else if (coverType == 1)
      {
         List<Page> bp = book.getStudyGuide().getPages();
         for (int ii=0 ; ii < copies; ii++)
         {
            this.pages.add(bp.get(bp.size()-1)); // back cover
            this.pages.add(emptyPage);
            this.pages.add(bp.get(0)); // front cover
            this.pages.add(emptyPage);
         }

      }
      this.binding = Binding.SADDLE;
   }

   /**
    * Single-page mode always uses perfect binding; otherwise the dialog's binding decides. A
    * binding that is neither saddle nor perfect adds no sheets here.
    */
   private void bindSheets()
   {
      if(isSinglePages)
      {
         BindingProcessor.perfectBinding(this);
         return;
      }
      if(this.binding.equals(Binding.SADDLE))
      {
         BindingProcessor.magazineBinding(this);
      }
      else if(this.binding.equals(Binding.PERFECT))
      {
         BindingProcessor.perfectBinding(this);
      }
   }

   /**
    * Runs one printing pass over the sheets currently set on the surface. It returns 0 on success,
    * on an IOException and on a cancelled PDF save, and -1 on printer errors or when no PostScript
    * service is found.
    */
   private int print(Selnovik book)
   {
      PrintService service = null;
      try
      {
         String selectedServiceName = this.dialog.getSelectedPrinterName();
         if (PrintDialog.printToPDFFile.equals(selectedServiceName))
         {
            return this.printToPDFFile();
         }
         else if (PrintDialog.printToPostScriptFile.equals(selectedServiceName))
         {
            service = this.getPostScriptService();
            if (service == null)
            {
               LOGGER.debug("no PS service found");
               return -1;
            }
         }
         else
         {
            service = this.dialog.getPrintServiceManager().getService(selectedServiceName);
         }
         if(service == null)
         {
            throw new PrinterException("service is null");
         }
         // The readiness check applies only to real printers, not to the file outputs.
         if(!PrintDialog.printToPostScriptFile.equals(selectedServiceName) && !PrintDialog.printToPDFFile.equals(selectedServiceName) && !PrintServiceManager.isReady(service))
         {
            throw new PrinterException();
         }

         PrintRequestAttributeSet pas = this.preparePrintAttrs(book);
         this.print(pas, service);
      }
      catch (IOException ex)
      {
         LOGGER.debug("Got PrinterException", ex);
         return 0;
      }
      catch (PrintException ex)
      {
         return this.handlePrintException(ex);
      }
      catch (PrinterException pe)
      {
         return this.handlePrinterException(pe);
      }
      finally
      {
         // The PostScript output file is opened in getPostScriptService and closed here once the
         // pass ends.
         if (service != null && service instanceof StreamPrintService)
         {
            try
            {
               ((StreamPrintService) service).getOutputStream().close();
            }
            catch (IOException e)
            {
               LOGGER.debug("", e);
            }
         }
      }
      return 0;
   }

   /**
    * A cancelled PDF save dialog arrives here by its message and counts as success. Any other
    * error is shown to the user, or printed when there is no editor, and returns -1.
    */
   private int handlePrinterException(Throwable pe)
   {
      if(CANCEL_PRINT_TO_PDF.equals(pe.getMessage()))
      {
         return 0;
      }
      LOGGER.debug("Got PrinterException", pe);
      if(this.editor == null)
      {
         pe.printStackTrace();
      }
      else
      {
         JOptionPane.showMessageDialog(
               this.editor,
               LocaleBundle.loadText("sb.ui.print.BookPrinter.printerError.message"),
               LocaleBundle.loadText("sb.ui.print.BookPrinter.printerError.title"),
               JOptionPane.ERROR_MESSAGE);
      }
      return -1;
   }

   /**
    * While the dialog is not interrupted, this logs a summary of the print settings and throws.
    * Otherwise it returns -1.
    */
   private int handlePrintException(PrintException ex)
   {
      if(!this.dialog.isInterrupted())
      {
         String errorInfo = this.composeErrorInfo();
         LOGGER.error("ERROR \n"+errorInfo);
         throw new RuntimeException("Would print 'no printers' dialog", ex);
      }

      LOGGER.debug("Got PrintException, telling the user he has no printers", ex);
      if(this.printersExist && !this.dialog.isInterrupted())
      {
         if(this.editor == null)
         {
            ex.printStackTrace();
         }
         else
         {
            JOptionPane.showMessageDialog(
                  this.editor,
                  LocaleBundle.loadText("sb.ui.print.BookPrinter.noPrinter.message"),
                  LocaleBundle.loadText("sb.ui.print.BookPrinter.noPrinter.title"),
                  JOptionPane.WARNING_MESSAGE);
         }
         this.printersExist = false;
      }
      return -1;
   }

   /**
    * Produces a one-line summary of the dialog settings for the error log; the selection arrays
    * appear only as lengths or "null".
    */
   private String composeErrorInfo()
   {
      StringBuilder errorInfo = new StringBuilder("Binding=").append(this.dialog.getBinding());
      errorInfo.append(" duplex=").append(this.dialog.getDuplex());
      errorInfo.append(" pps=").append(this.dialog.getPagePerSheet());
      errorInfo.append(" print cover=").append(this.dialog.getPrintCover());
      errorInfo.append(" paper=").append(this.dialog.getSelectedPaper().getBookSizeLabel());
      errorInfo.append(" what=").append(this.dialog.getPrintWhat());
      errorInfo.append(" fronts=");
      if (this.dialog.getSelectedFronts() == null)
      {
         errorInfo.append("null");
      }
      else
      {
         errorInfo.append("").append(this.dialog.getSelectedFronts().length);
      }
      errorInfo.append(" backs=");
      if (this.dialog.getSelectedBacks() == null)
      {
         errorInfo.append("null");
      }
      else
      {
         errorInfo.append("").append(this.dialog.getSelectedBacks().length);
      }
      return errorInfo.toString();
   }

   /**
    * The paper size is checked in the order A4, Letter, F4, Legal. When none matches, no media
    * attribute is sent and the service uses its default. Long-edge duplex is requested only for
    * automatic duplex.
    */
   private PrintRequestAttributeSet preparePrintAttrs(Selnovik book)
   {
      PrintRequestAttributeSet pas = new HashPrintRequestAttributeSet();
      int copies = this.dialog.getNumberOfCopies();
      if(this.coversOnly)
      {
         copies = 1;
      }
      pas.add(new Copies(copies));
      pas.add(SheetCollate.COLLATED);

      if(this.dialog.getDuplex() == 2)
      {
         pas.add(Sides.TWO_SIDED_LONG_EDGE);
      }
      if(this.dialog.isA4Size())
      {
         pas.add(MediaSizeName.ISO_A4);
      }
      else if(this.dialog.isLetterSize())
      {
         pas.add(MediaSizeName.NA_LETTER);
      }
      else if(this.dialog.isF4Size())
      {
         pas.add(MediaSizeName.FOLIO);
      }
      else if(this.dialog.isLegalSize())
      {
         pas.add(MediaSizeName.NA_LEGAL);
      }
      pas.add(new JobName("Selnovik - "+book.getTitle(), Locale.US));
      return pas;
   }

   /**
    * The surface is handed over as a Pageable document. The call blocks until the watcher sees a
    * terminal job event, so passes run one after another.
    */
   private void print(PrintRequestAttributeSet pas, PrintService service) throws PrintException, PrinterException
   {
      DocPrintJob dpj = service.createPrintJob();// Create a print job from a PrintService
      PrintJobWatcher pjDone = new PrintJobWatcher(dpj);
      Doc doc = new SimpleDoc(this.printSurface, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);

      try
      {
         LOGGER.debug("calling DocPrintJob.print");
         long time = System.currentTimeMillis();
         dpj.print(doc, pas);
         pjDone.waitForDone();
         long printTime = System.currentTimeMillis();
         LOGGER.debug("Time for DocPrintJob.print: " + (printTime - time) + " ms");
      }
      catch(NullPointerException npe)
      {
         // report a failure inside the print job as a PrinterException
         PrinterException pe = new PrinterException();
         pe.initCause(npe);
         throw pe;
      }
   }

   /**
    * Turns the asynchronous job events into a blocking wait. Cancel, complete, fail,
    * no-more-events and requires-attention all end the wait. The flag is set and notified under
    * this object's monitor, and the while loop guards against spurious wakeups.
    */
   static class PrintJobWatcher
   {
      boolean done;

      PrintJobWatcher(DocPrintJob job)
      {
         job.addPrintJobListener(new PrintJobAdapter()
         {
            @Override
            public void printJobCanceled(PrintJobEvent pje)
            {
               this.allDone();
            }

            @Override
            public void printJobCompleted(PrintJobEvent pje)
            {
               this.allDone();
            }

            @Override
            public void printJobFailed(PrintJobEvent pje)
            {
               this.allDone();
            }

            @Override
            public void printJobNoMoreEvents(PrintJobEvent pje)
            {
               this.allDone();
            }

            @Override
            public void printJobRequiresAttention(PrintJobEvent pje)
            {
               this.allDone();
            }

            void allDone()
            {
               synchronized(PrintJobWatcher.this)
               {
                  PrintJobWatcher.this.done = true;
                  PrintJobWatcher.this.notify();
               }
            }
         });
      }

      /**
       * An interrupt ends the wait early with only a debug log, leaving done false.
       */
      public synchronized void waitForDone()
      {
         try
         {
            while (!this.done)
            {
               this.wait();
            }
         }
         catch (InterruptedException e)
         {
            Logger.getLogger(this.getClass()).debug("", e);
         }
      }
   }

   private static class PrintResult
   {
      int code;
      PrintService service;
   }

   /**
    * Returns null when no PostScript stream factory exists or the user cancels the save dialog.
    * The extension is appended when missing, and the file is opened at once as the first factory's
    * output.
    */
   private PrintService getPostScriptService() throws FileNotFoundException
   {
      PrintService service = null;
      StreamPrintServiceFactory[] spsFactories = PrinterJob.lookupStreamPrintServices(MimeType.PS.getDescription());
      if (spsFactories.length > 0)
      {
         JFileChooser fc = new JFileChooser();
         fc.setFileFilter(new SBFileFilter(MimeType.PS));
         if (fc.showSaveDialog(this.dialog) == JFileChooser.APPROVE_OPTION)
         {
            String fn = fc.getSelectedFile().getAbsolutePath();
            String ext = '.' + MimeType.PS.getPrimaryExtension();
            if (!fn.endsWith(ext))
            {
               fn += ext;
            }
            service = spsFactories[0].getPrintService(new FileOutputStream(fn));
         }
      }
      return service;
   }

   /**
    * Prints the pages to the user-selected PDF file.
    */
   private int printToPDFFile() throws PrinterException, IOException
   {
      // Cancelling the save dialog throws a PrinterException whose message the handler maps to
      // success. A failure while writing becomes a PrinterException with the not-enough-space
      // text, and the stream is closed either way.
      int result = 0;
      JFileChooser fc = new JFileChooser();
      fc.setFileFilter(new SBFileFilter(MimeType.PDF));
      if (fc.showSaveDialog(this.dialog) == JFileChooser.APPROVE_OPTION)
      {
         String filePath = fc.getSelectedFile().getAbsolutePath();
         String ext = '.' + MimeType.PDF.getPrimaryExtension();
         if (!filePath.endsWith(ext))
         {
            filePath += ext;
         }
         OutputStream outstream = null;
         try
         {
            outstream = new FileOutputStream(filePath);
            this.printPDF(outstream);
         }
         catch (FileNotFoundException ex1)
         {
            LOGGER.debug("FileNotFoundException in printPDF", ex1);
            throw new PrinterException();
         }
         catch (Exception ex1)
         {
            LOGGER.debug("Exception in printPDF", ex1);
            throw new PrinterException(LocaleBundle.loadText("sb.ui.print.BookPrinter.NotEnoughSpace"));
         }
         finally
         {
            if(outstream != null)
            {
               outstream.close();
            }
         }
         // pass the path as a single argument so it is never split or interpreted by a shell
         if (Platform.isMac())
         {
            Runtime.getRuntime().exec(new String[] {"open", filePath});
         }
         else if (Platform.isWin())
         {
            Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", filePath});
         }
         else
         {
            Runtime.getRuntime().exec(new String[] {filePath});
         }
      }
      else
      {
         LOGGER.debug(CANCEL_PRINT_TO_PDF);
         throw new PrinterException(CANCEL_PRINT_TO_PDF);
      }
      return result;
   }

   /**
    * Creates one PDF page per surface page and draws the surface through an iText Graphics2D. The
    * page size comes from page 0's format and is reused for every page, while each Graphics2D uses
    * its own page's format. DocumentException is rethrown unchecked, which printToPDFFile reports
    * as not enough space.
    */
   protected void printPDF(OutputStream outstream)
   {
      try
      {
         // Render the Library/Studyguide pages into a PDF file.
         PageFormat format = this.printSurface.getPageFormat(0);
         List<Page> sheetpages = this.printSurface.getSheets().get(0);
         this.printSurface.layoutSheet(sheetpages);
         Rectangle size = new Rectangle(0, 0, (float) format.getWidth(), (float) format.getHeight());
         Document document = new Document(size);
         PdfWriter writer = PdfWriter.getInstance(document, outstream);
         document.open();
         PdfContentByte content = writer.getDirectContent();
         FontMapper fontMapper = new DefaultFontMapper();

         float shift = this.selnovik.getContent().getTopMargin() + this.selnovik.getContent().getBottomMargin();
         for (int i = 0; i < this.printSurface.getNumberOfPages(); i++)
         {
            format = this.printSurface.getPageFormat(i);
            // The first page already exists after document.open(), so a new page is only started
            // from the second page onward.
            if (i > 0)
            {
               document.setPageSize(size);
               document.newPage();
            }
            else
            {
               sheetpages = this.printSurface.getSheets().get(i);
               this.printSurface.layoutSheet(sheetpages);
            }
            writer.setPageEmpty(false);
            final Graphics2D g2 = content.createGraphics((int) format.getWidth(), (int) format.getHeight(), fontMapper);
            this.printSurface.print(g2, format, i);
            g2.dispose();
         }
         document.close();
      }
      catch (DocumentException ex)
      {
         LOGGER.debug("", ex);
         throw new IllegalStateException(ex);
      }
   }

   /**
    * Skipped for file output and after the no-printer warning. The flip variant is shown when the
    * chosen configuration needs the stack turned over.
    */
   private void promptPaperReInsert(boolean needsPaperFlip)
   {
      if(this.printersExist && !this.dialog.isPrintToFile())
      {
         if(needsPaperFlip)
         {
            JOptionPane.showMessageDialog(this.dialog, LocaleBundle.loadText("msg.FlipAndReinsertPaperPrompt"), LocaleBundle.loadText("msg.Title"), JOptionPane.INFORMATION_MESSAGE);
         }
         else
         {
            JOptionPane.showMessageDialog(this.dialog, LocaleBundle.loadText("msg.ReinsertPaperPrompt"), LocaleBundle.loadText("msg.Title"), JOptionPane.INFORMATION_MESSAGE);
         }
      }

   }

   /**
    * Filters the sheets according to the user's selected fronts.
    *
    * @param fronts an array of booleans for each page from the user.
    */
   protected void filterSelectedSheets(boolean[] fronts)
   {
      // Null means no selection, so the sheets are kept unchanged. Example: fronts
      // {true,false,true} keeps sheets 0 and 2 as keys 0 and 1.
      if (fronts == null)
      {
         return;
      }
      Map<Integer, List<Page>> m = new HashMap<Integer, List<Page>>();
      int counter = 0;
      for (int i = 0; i < fronts.length; i++)
      {
         if (fronts[i])
         {
            m.put(counter++, this.sheets.get(i));
         }
      }
      this.sheets = m;
   }

   /**
    * Filters the sheets according to the user's selected fronts and backs.  Inner pairs
    * are given empty sheets.
    *
    * The selected backs array must be at least as long as the selected fronts array.
    */
   protected void filterSelectedSheetsDuplex()
   {
      boolean[] fronts = this.dialog.getSelectedFronts();
      boolean[] backs = this.dialog.getSelectedBacks();

      if (fronts == null)
      {
         return;
      }

      // Pair i is sheet 2i (front) and 2i+1 (back). A blank sheet fills the unselected side so
      // fronts and backs keep alternating for the printer. Example: fronts {true,true} and backs
      // {false,true} give sheet 0, blank, sheet 2, sheet 3. A pair whose sheet is missing adds
      // nothing.
      Map<Integer, List<Page>> m = new HashMap<Integer, List<Page>>();
      int counter = 0;
      for (int i = 0; i < fronts.length; i++)
      {
         if (fronts[i])
         {
            List<Page> pageContent = this.sheets.get(i * 2);
            if (pageContent != null)
            {
               m.put(counter++, pageContent);
               if ((backs != null) && (!backs[i]))
               {
                  m.put(counter++, BookPrinter.getEmptySheet(this.dialog.getPagePerSheet()));
               }
            }
         }
         if ((backs != null) && (backs[i]))
         {
            List<Page> pageContent = this.sheets.get(i * 2 + 1);
            if (pageContent != null)
            {
               if (!fronts[i])
               {
                  m.put(counter++, BookPrinter.getEmptySheet(this.dialog.getPagePerSheet()));
               }
               m.put(counter++, pageContent);
            }
         }
      }
      this.sheets = m;
   }

   /**
    * Returns an empty sheet of pages.
    *
    * @param pps the number of pages in a sheet
    * @return a List of Pages of the empty sheet
    */
   protected static List<Page> getEmptySheet(int pps)
   {
      Page emptyPage = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);
      List<Page> sheet = new ArrayList<Page>(pps);
      for (int ii = 0; ii < pps; ii++)
      {
         sheet.add(ii, emptyPage);
      }
      return sheet;
   }

   /**
    * Removes, in place, study guide content pages with no printable components. The index only
    * advances when nothing is removed, so the page that moves into a freed slot is still checked.
    * Covers and other page types are kept.
    */
   protected static void removeEmptySGPages(List<Page> pages)
   {
      int i = 0;
      while (i < pages.size())
      {
         Page contentpage = pages.get(i);
         Set<Thingy> list = Renderer.getPrintableStudyguidePageComponents(contentpage);
         if (PageType.CONTENT_PAGE.equals(contentpage.getPageType()) && list.isEmpty())
         {
            // This study guide page does not have any visible elements - remove the page
            pages.remove(i);
         }
         else
         {
            i++;
         }
      }
   }

   public static double getPrintScaleFactor()
   {
      return printScaleFactor;
   }

   public static void setPrintScaleFactor(double f)
   {
      printScaleFactor = f;
   }

   public static boolean isSinglePages()
   {
      return isSinglePages;
   }

   public static void setSinglePages(boolean b)
   {
      isSinglePages = b;
   }

   /**
    * @return the pages
    */
   public List<Page> getPages()
   {
      return this.pages;
   }

   /**
    * @param sheet the sheet to add
    */
   public void addSheet(int index, List<Page> sheet)
   {
      this.sheets.put(index, sheet);
   }

   public int getPagesPerSheet()
   {
      return this.pagesPerSheet;
   }
}

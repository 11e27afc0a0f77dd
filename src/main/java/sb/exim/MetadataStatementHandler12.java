/*
 * Reads version-12 book metadata, where the sb layout predicate carries one legacy string of the
 * form paper-orientation-pages per sheet, such as LT-P-1, and maps it onto a stored Layout. Every
 * other predicate falls through to the inherited handlers. parseLayout splits the string and then
 * takes one of two routes. A paper piece containing PDF with at most two pages per sheet is turned
 * into a width and height and matched by size. Any other piece is translated through
 * legacyPaperTypes to a book size label and matched by name.
 */
package sb.exim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

import sb.dao.DaoManager;
import sb.model.Binding;
import sb.model.BookMetadata;
import sb.model.Layout;
import sb.model.LayoutType;
import sb.util.FloatDimension;

public class MetadataStatementHandler12 extends MetadataStatementHandler13
{
  @Override
  public int getVersion()
  {
    return 12;
  }

  @Override
  protected void handleSbNamespace(URI pred, BookMetadata bm, Value obj)
  {
    if (pred.getLocalName()
            .equals("layout"))
    {
      Layout layout = parseLayout(obj);

      if (layout == null && !ignoreInvalidLayout)
        throw new UnsupportedException("Layout: " + obj);

      bm.setLayout(layout);
    } else
    {
      super.handleSbNamespace(pred, bm, obj);
    }
  }

  /**
   * Static, so it needs no handler instance. The paper map is filled on the first call and kept
   * for later calls.
   */
  protected static Layout parseLayout(Value obj)
  {
    if (legacyPaperTypes == null)
    {
      legacyPaperTypes = new HashMap<String, String>();
      legacyPaperTypes.put("LT", "Letter");
      legacyPaperTypes.put("LG", "Legal");
      legacyPaperTypes.put("A4", "A4");
      legacyPaperTypes.put("F4", "A5");
    }

    String layoutName = ((Literal) obj).getLabel();
    boolean landscape = isLandscape(parseOrientation(layoutName));
    int pps = parsePPS(layoutName);

    Layout layout;

    String paperString = getPaperString(layoutName);
    // A pps of 3 or more never takes the size route, and in the else branch findStandardLayout
    // returns null for it. A landscape string on the name route also ends in null.
    if (pps <= 2 && isPDF(paperString))
    {
      String paperSize = getPaperSize(paperString);
      FloatDimension dim = getDimension(paperSize, pps, landscape);

      layout = findCustomLayout(dim);
    } else
    {
      // An unknown code gives a null label here. findStandardLayout then looks up a null name
      // when pps is 0, 1 or 2.
      String bookSizeLabel = legacyPaperTypes.get(paperString);
      layout = findStandardLayout(bookSizeLabel, landscape, pps);
    }

    return layout;
  }

  /**
   * Tries saddle before perfect binding, and standard before custom layouts, returning the first
   * size match. It returns null only after all four lookups come back empty.
   */
  private static Layout findCustomLayout(FloatDimension dim)
  {
    Layout layout = getCustomLayout(dim, Binding.SADDLE, LayoutType.STANDARD);
    if (layout != null)
      return layout;

    layout = getCustomLayout(dim, Binding.PERFECT, LayoutType.STANDARD);
    if (layout != null)
      return layout;

    layout = getCustomLayout(dim, Binding.SADDLE, LayoutType.CUSTOM);
    if (layout != null)
      return layout;

    layout = getCustomLayout(dim, Binding.PERFECT, LayoutType.CUSTOM);
    return layout;
  }

  private static Layout getCustomLayout(FloatDimension dim, Binding binding,
      LayoutType layoutType)
  {
    // When several layouts share the size, only the first one returned is used. A null or empty
    // list counts as no match.
    List<Layout> layouts = DaoManager.getLayoutDao()
        .findBySize(layoutType, binding, dim.getWidth(), dim.getHeight());
    if (layouts != null && !layouts.isEmpty())
      return layouts.get(0);
    else
      return null;
  }

  /**
   * Expects a comma in the paper piece, with WIDTHxHEIGHT after it. Without a comma the index
   * throws, and non-numeric parts make Double.parseDouble throw.
   */
  private static String getPaperSize(String paperString)
  {
    String[] parts = paperString.split(",");
    return parts[1];
  }

  private static FloatDimension getDimension(String paperSize, int pps,
      boolean landscape)
  {
    FloatDimension dim = new FloatDimension();

    String[] parts = paperSize.split("x");
    double width = Double.parseDouble(parts[0]);
    double height = Double.parseDouble(parts[1]);

    // Landscape is applied before halving, so the halving works on the already swapped height.
    // Example: 8x10 landscape gives width 10, height 8, and with pps 2 that becomes width 4,
    // height 10.
    if (landscape)
    {
      // swap dimensions
      double tmpWidth = height;
      height = width;
      width = tmpWidth;
    }

    if (pps == 2)
    {
      // two pages per sheet: half the height becomes the width
      double tmpWidth = height / 2;
      height = width;
      width = tmpWidth;
    }

    dim.setSize(width, height);
    return dim;
  }

  private static boolean isLandscape(String orientation)
  {
    return orientation.equalsIgnoreCase("L");
  }

  private static boolean isPDF(String paperString)
  {
    return paperString.contains("PDF");
  }

  /**
   * A string with fewer than three hyphen-separated fields throws ArrayIndexOutOfBoundsException,
   * and a non-numeric count throws NumberFormatException; parseLayout catches neither.
   */
  private static String parseOrientation(String legacyLayoutValue)
  {
    // LT-P-1
    String[] parts = legacyLayoutValue.split("-");
    return parts[1];
  }

  private static int parsePPS(String legacyLayoutValue)
  {
    // LT-P-1
    String[] parts = legacyLayoutValue.split("-");
    return Integer.parseInt(parts[2]);
  }

  private static Layout findStandardLayout(String bookSizeLabel,
      boolean landscape, int pps)
  {
    // Only portrait layouts with at most two pages per sheet are mapped, and everything else
    // returns null. For two per sheet, A4 becomes A5 and Letter becomes Booklet, while other
    // labels keep their name. The lookup is always for a standard saddle-bound layout.
    if (pps <= 2 && !landscape)
    {
      String newName = bookSizeLabel;
      if (pps == 2)
      {
        if ("A4".equals(bookSizeLabel))
        {
          newName = "A5";
        } else if ("Letter".equals(bookSizeLabel))
        {
          newName = "Booklet";
        }
      }

      return DaoManager.getLayoutDao()
          .find(newName, LayoutType.STANDARD, Binding.SADDLE);
    } else
    {
      return null;
    }
  }

  private static String getPaperString(String legacyLayout)
  {
    return legacyLayout.split("-")[0];
  }

  /**
   * Maps legacy two-letter paper codes to stored book size labels. Built lazily by parseLayout.
   */
  private static Map<String, String> legacyPaperTypes;
}

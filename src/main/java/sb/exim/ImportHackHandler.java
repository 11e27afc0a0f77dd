package sb.exim;

import java.util.Collection;
import java.util.LinkedList;

import sb.model.Booklet;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;

/**
 * Class that helps handle different data fixes necessary for older versions of the format.
 */
public class ImportHackHandler {

  /**
   * SEF versions before 12 may contain thingies with negative width/height.
   */
  public static boolean isNegativeWidthHeightVersion(int version) {
    // Files from version 12 on are not cleaned.
    return version < 12;
  }
  
  void removeNegativeWidthHeightThingies(Selnovik selnovik) {
    removeNegativeWidthHeightThingiesFromPages(selnovik.getContent());
    removeNegativeWidthHeightThingiesFromPages(selnovik.getStudyGuide());
    // Repeat patterns are cleaned separately from page content, in both the content and the study
    // guide.
    removeNegativeWidthHeightRepeatingThingies(selnovik.getContent());
    removeNegativeWidthHeightRepeatingThingies(selnovik.getStudyGuide());
  }

  private static void removeNegativeWidthHeightRepeatingThingies(Booklet booklet) {
    // Need to make a copy since the booklet
    // method we iterate over mutates.
    Collection<ThingyRepeatPattern> patterns =
        new LinkedList<ThingyRepeatPattern>(booklet.getThingyRepeatPatterns());
    for (ThingyRepeatPattern pattern : patterns) {
      Thingy thingy = pattern.getThingy();
      // A zero width or height is kept; only negative values are removed.
      if (thingy.getHeight() < 0 || thingy.getWidth() < 0)
        booklet.removeRepeatPattern(pattern);
    }
  }

  private static void removeNegativeWidthHeightThingiesFromPages(Booklet booklet) {
    for (Page page : booklet.getPages()) {
      // Need to make a copy since the page method
      // we iterate over mutates.
      Collection<Thingy> thingies = new LinkedList<Thingy>(page.getThingies());
      for (Thingy thingy : thingies) {
        if (thingy.getHeight() < 0 || thingy.getWidth() < 0)
          page.removeThingy(thingy);
      }
    }
  }
}

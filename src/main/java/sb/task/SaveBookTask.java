/*
 * Saves one book to the database, either as a background task with a two-step progress count or
 * run directly on the caller's thread with no indicator, as the export code does. doWork drops a
 * leading FMI idea, rebuilds the book's font list from the raw text of every text box, stamps the
 * book with the active user and persists it in one transaction. Fonts are gathered in two ways:
 * updateBookFonts uses a static scan of the stored text, and an instance path reads a box into a
 * Swing document and walks its element tree.
 */
package sb.task;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Idea;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.util.ProgressIndicator;
import sb.util.SBEditorKit;
import sb.util.bundle.LocaleBundle;

public class SaveBookTask extends AbstractTask {
  protected Selnovik selnovikToBeSaved;

  public SaveBookTask(Selnovik selnovik, ProgressIndicator indicator)
  {
    super("sb.task.SaveBookTask", indicator);
    selnovikToBeSaved = selnovik;
    // Indicator calls are guarded because a null indicator is allowed for silent saves.
    if (indicator != null)
    {
      indicator.setMaximum(calculateTaskLength());
      indicator.setTitle(LocaleBundle.loadText("sb.task.SaveBookTask.Title"));
      indicator.setText(MessageFormat.format(LocaleBundle.loadText("sb.task.SaveBookTask.Saving"),
          selnovik.getTitle()));
      indicator.show();
    }
  }

  /**
   * Calculate the length of the long-running task.
   *
   * @return the length of the long-running task.
   */
  public int calculateTaskLength()
  {
    // One step before the save work and one after persisting, matching the two increments in
    // doWork.
    return 2;
  }

  /**
   * Actually do the work of saving the book.
   *
   * @return null
   */
  protected Object doTask()
  {
    Logger.getRootLogger().info("SaveBookRunnable doTask");
    doWork();
    return null;
  }

  protected void doWork()
  {
    if (indicator != null)
      indicator.increment();
    // make certain this first idea is not a FMI
    Idea idea = selnovikToBeSaved.getContent().getFirstIdea();
    // Only the first idea is checked; when its page item code is FMI, it is removed from its page
    // before saving.
    if (idea != null && idea.getPageItemCode().equals("FMI"))
    {
      idea.getPage().removeIdea(idea);
    }
    updateBookFonts(selnovikToBeSaved);
    selnovikToBeSaved.stamp(UserManager.getActiveUser());
    DaoManager.startTransaction();
    DaoManager.getBookDao().makePersistent(selnovikToBeSaved);
    DaoManager.commitTransaction();
    if (indicator != null)
      indicator.increment();
  }

  private static final String FONT = "font=";
  private static final String STR_QUOT = "\"";

  public static void updateBookFonts(Selnovik book)
  {
    // The font set is cleared first so that fonts no longer used in any text box drop out.
    book.getBookFonts().clear();
    EditorKit kit = new SBEditorKit();
    kit.createDefaultDocument();

    // scan the raw text of each box for its font names
    StringBuffer buff = new StringBuffer();
    Set<TextThingy> textThingies = book.getAllTextThingiesAndRepeatingTextThingies();
    for (TextThingy thingy : textThingies)
    {
      handleTextBox(thingy, buff, book);
    }
  }

  protected void handleTextBox(TextThingy thingy, EditorKit kit, Document doc)
  {
    try
    {
      // Reads the box's stored text into the document at offset 0 and collects fonts from each
      // top-level element into selnovikToBeSaved. Any error is logged and that box is skipped.
      kit.read(new StringReader(thingy.getDataAsString()), doc, 0);
      int count = doc.getDefaultRootElement().getElementCount();
      for (int i = 0; i < count; i++)
      {
        Element elem = doc.getDefaultRootElement().getElement(i);
        gatherFonts(elem, selnovikToBeSaved);
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(getClass()).error("", e);
    }
  }

  protected static void handleTextBox(TextThingy thingy, StringBuffer buff, Selnovik book)
  {
    int index, end;
    buff.delete(0, buff.length());
    buff.append(thingy.getDataAsString());
    // Each match of font= is expected to be followed by a quote, so the name starts one character
    // past it. For the text font="Arial" at position 0, index becomes 0+5+1=6, end is the next
    // quote at 11, the substring is Arial, and the next search starts at 11. A missing closing
    // quote makes end -1, and substring throws.
    for (index = buff.indexOf(FONT); index > -1; index = buff.indexOf(FONT, end))
    {
      index = index + FONT.length() + 1;
      end = buff.indexOf(STR_QUOT, index);
      String font = buff.substring(index, end);
      book.addBookFont(font);
    }
  }

  protected static void gatherFonts(Element elem, Selnovik selnovik)
  {
    // Adds this element's font family when it defines one, then recurses into every child, so
    // nested runs are covered.
    if (elem.getAttributes().isDefined(StyleConstants.FontFamily))
    {
      String font = (String)elem.getAttributes().getAttribute(StyleConstants.FontFamily);
      selnovik.addBookFont(font);
    }
    int count = elem.getElementCount();
    for (int i = 0; i < count; i++)
    {
      Element subElem = elem.getElement(i);
      gatherFonts(subElem, selnovik);
    }
  }
}

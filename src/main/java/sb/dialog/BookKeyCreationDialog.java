/*
 * Dialog that issues book keys for one or more books. The user sets an access level on a slider,
 * optional start and end dates, an optional depth limit, and whether to add CO keys for the book's
 * thingies. setBookMetadatas loads the books and resets the controls. checkValidValues compares
 * the requested end date and depth with the active user's own rights on each book before running
 * the parent's checks. createKeys then builds one key per user code per book inside a single DAO
 * transaction and appends each book key's signature as a line of text. The access-level panel is
 * built by whichever of init or setAdvancedMode runs first, and handleAccessLevel keeps the CO
 * checkbox and the depth description in step with the slider.
 */
package sb.dialog;

import com.selnovik.key.KeyManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.SelnovikDao;
import sb.model.BookMetadata;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.model.User;
import sb.ui.KeyChainDialog;
import sb.ui.editor.EditorInterface;
import sb.ui.metadata.AccessLevelPanel;
import sb.util.ExceptionHandler;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class BookKeyCreationDialog extends KeyCreationDialog {

   protected AccessLevelPanel accessLevel;
   /**
    * Books the keys are made for. Created on the first setBookMetadatas call. A null argument
    * clears it, while a non-null one is added to what is already there.
    */
   protected Collection<BookMetadata> bookMetas;

   protected JCheckBox cbxExemptionCO;

   protected JCheckBox cbxLimitDepth;
   protected JSpinner spnrKeyDepth;

   protected JLabel lblKeyDepthExplanation;

   /**
    * Text shown under the depth controls for each level. handleAccessLevel looks it up by the
    * slider's current level, and a level with no entry sets the label text to null.
    */
   protected Map<Level, String> levelDepthDescriptions;

   /**
    *
    * @param owner dialog owning this dialog
    */
   public BookKeyCreationDialog(JDialog owner) {
      super(owner);
   }

   /**
    *
    * @param editor frame owning this dialog
    */
   public BookKeyCreationDialog(JFrame editor) {
      super(editor);
   }

   protected void init() {
      cbxExemptionCO = WidgetManager.getCheckBox("sb.dialog.KeyCreationDialog.cbxExemptionCO");
      cbxExemptionCO.setSelected(true);

      cbxLimitDepth = WidgetManager.getCheckBox("sb.dialog.KeyCreationDialog.cbxLimitDepth");

      // Unticking the depth limit disables the spinner and puts it back to 1. pack() then re-sizes
      // the dialog after the change.
      cbxLimitDepth.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            spnrKeyDepth.setEnabled(cbxLimitDepth.isSelected());
            if (!cbxLimitDepth.isSelected())
               spnrKeyDepth.setValue(1);

            pack();
         }
      });

      spnrKeyDepth = WidgetManager.getSpinner();
      // Range is 1 to Integer.MAX_VALUE in steps of 1. Unlimited depth is not a spinner value: an
      // unticked cbxLimitDepth makes createBooksKey and checkValidValues use -1.
      spnrKeyDepth.setModel(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
      spnrKeyDepth.setEnabled(false);

      levelDepthDescriptions = new HashMap<Level, String>();
      levelDepthDescriptions.put(Level.BOOK_OWNER, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblOwner"));
      levelDepthDescriptions.put(Level.BOOK_LICENSE, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblLicense"));
      levelDepthDescriptions.put(Level.BOOK_EDIT, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblEdit"));
      levelDepthDescriptions.put(Level.BOOK_PRINT, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblPrint"));
      levelDepthDescriptions.put(Level.BOOK_READ, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblRead"));
      levelDepthDescriptions.put(Level.BOOK_PREVIEW, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblPreview"));
      levelDepthDescriptions.put(Level.BOOK_NONE, LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblNone"));

      // The spinner and its explanation start hidden, and only setAdvancedMode(true) shows them.
      spnrKeyDepth.setVisible(false);
      lblKeyDepthExplanation = WidgetManager.getTextLabel(LocaleBundle.getText("sb.dialog.BookKeyCreationDialog.lblOwner"));

      //editor in spinner
      JFormattedTextField textField = ((JSpinner.DefaultEditor) spnrKeyDepth.getEditor()).getTextField();
      DefaultFormatter formatter = (DefaultFormatter) textField.getFormatter();
      // With invalid edits disallowed, keystrokes that would leave the spinner text unconvertible
      // to a value are refused as they are typed.
      formatter.setAllowsInvalid(false);

      super.init();

      keyNotes.setVisible(false);

      Container pane = getContentPane();

      // Guarded so the panel and its slider listener are set up only once, whether init or
      // setAdvancedMode comes first. On Unix the panel is 350 pixels tall instead of 300.
      if (accessLevel == null) {
         accessLevel = new AccessLevelPanel();
      if (Platform.isUnix()) {
         accessLevel.setMaximumSize(new Dimension(600, 350));
         accessLevel.setMinimumSize(new Dimension(600, 350));
         accessLevel.setPreferredSize(new Dimension(600, 350));
      } else {
         accessLevel.setMaximumSize(new Dimension(600, 300));
         accessLevel.setPreferredSize(new Dimension(600, 300));
         accessLevel.setMinimumSize(new Dimension(600, 300));
      }

         accessLevel.getSlider().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               handleAccessLevel();
            }
         });
      }

     spnrKeyDepth.setMaximumSize(new Dimension(80,30));
     
      // The slider spans all three columns in row 0. The depth checkbox and spinner sit in columns
      // 1 and 2 of row 1, and the explanation goes in row 2. The CO checkbox is in row 6, and an
      // empty label ends the grid in row 7.
      pane.add(accessLevel, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
      pane.add(cbxLimitDepth, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      pane.add(spnrKeyDepth, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      pane.add(lblKeyDepthExplanation, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 5), 0, 0));
      pane.add(cbxExemptionCO, new GridBagConstraints(0, 6, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      pane.add(new JLabel(), new GridBagConstraints(0, 7, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

      setResizable(false);
   }

   /**
    * Resets the controls and stores the books. The file name defaults to the first book's title
    * plus ".sbk", so a title "Atlas" gives "Atlas.sbk". The path label shows the shared key-chain
    * file chooser's current directory.
    */
   public void setBookMetadatas(Collection<BookMetadata> metadatas) {
      reset();
      
      if (bookMetas == null)
         bookMetas = new LinkedList<BookMetadata>();

      if (metadatas == null)
         bookMetas.clear();
      else {
         bookMetas.addAll(metadatas);

         if (metadatas.size() > 0) {
            BookMetadata bm = metadatas.iterator().next();
            tfFilaName.setText(bm.getTitle() + ".sbk");
         }
      }

      lblPathValue.setText(KeyChainDialog.jfc.getCurrentDirectory().getAbsolutePath());
   }
   
   protected void reset() {
      super.reset();
      cbxExemptionCO.setSelected(false);
     cbxLimitDepth.setSelected(false);
     spnrKeyDepth.setEnabled(false);
     spnrKeyDepth.setValue(1);
      // Needs accessLevel to exist already, so reset must not run before init or setAdvancedMode
      // has built the panel.
      accessLevel.setLevel(Level.BOOK_OWNER);
   }

   protected Level getSelectedLevel() {
      return accessLevel.getLevel();
   }

   /**
    * Returns an error text, or null when the values are fine. A depth of -1 stands for no limit.
    * The parent's checks run only after the book-rights check passes.
    */
   protected String checkValidValues() {
      Date ed = cbxEndDate.isSelected() ? endDate.getDate() : null;
     int depth = -1;
     if (cbxLimitDepth.isSelected())
        depth = ((Number) spnrKeyDepth.getValue()).intValue();

     String res = isValidEndDateAndDepth(ed, depth);
     if (res == null)
        return super.checkValidValues();
     else
        return res;
   }

   protected String createKeys() {
      StringBuffer buff = new StringBuffer();

      Date sd = cbxStartDate.isSelected() ? startDate.getDate() : null;
      Date ed = cbxEndDate.isSelected() ? endDate.getDate() : null;
      Level level = getSelectedLevel();

      // All keys share one transaction. On any exception everything is rolled back and handed to
      // ExceptionHandler, and the signatures already appended are still returned.
      DaoManager.startTransaction();

      try {
         // With 2 user codes and 3 books, this appends 6 book-key lines plus any CO keys. With an
         // empty list, each book gets one key with a null user.
         if (lstUserCodes.getModel().getSize() > 0) {
            for (int i = 0; i < lstUserCodes.getModel().getSize(); i++) {
               // The User carries only the typed code; it is not looked up in the DAO.
               User user = new User();
               user.setUserCode(lstUserCodes.getModel().getElementAt(i).toString());

               createBooksKey(buff, user, level, sd, ed);
            }

         } else
            createBooksKey(buff, null, level, sd, ed);

         DaoManager.commitTransaction();

      } catch (Exception e) {
         DaoManager.rollbackTransaction();
         ExceptionHandler.handle(e);
      }

      return buff.toString();
   }

   /**
    * For each book, works out the latest end date and the largest depth the active user's own keys
    * allow, and returns an error text if the request goes beyond them. The first book in iteration
    * order that the active user owns ends the check with null, so books after it are not checked.
    */
   protected String isValidEndDateAndDepth(Date date, int depth) {
      
      for (BookMetadata metadata : bookMetas) {
         
         boolean isOwner = UserManager.getActiveUser().getUserCode().equals(metadata.getOwnerUserCode());
         if (isOwner)
            return null;

         // The best date starts at now; later end dates, or a key with no end date, raise it.
         Date maxDate = new Date(System.currentTimeMillis());
         int maxDepth = 0;
         
         // A book with an owner hash id also counts the user's association keys with that owner.
         // Each such key can extend the date and sets the depth to -1.
         if (metadata.getOwnerHashId() != null) {
            DaoManager.startTransaction();
            
            List<Key> assocKeys = DaoManager.getKeyDao()
                  .getAssociationKeys(UserManager.getActiveUser(),
                                      metadata.getOwnerHashId());

            for (Key key : assocKeys) {
               maxDate = getBestExpirationDate(maxDate, key.getEndDate());
               maxDepth = -1;
            }
            DaoManager.commitTransaction();
         }

         DaoManager.startTransaction();

         List<Key> keys = DrmManager.getBookKeys(metadata);
         for (Key key : keys) {
            // Only keys whose level isBookFull limit what may be passed on; all others are
            // skipped.
            if (!key.getLevel().isBookFull())
               continue;

            maxDate = getBestExpirationDate(maxDate, key.getEndDate());
            int bookDepthFromKey = DrmManager.getBookDepthFromKey(metadata, key);
            // The depth left for this book is the key's depth minus how far the book already is
            // from that key. A key of depth 3 on a book at depth 1 leaves 2.
            int allowedDepth = key.getDepth() - bookDepthFromKey;

            // Keeps the largest allowed depth seen so far, and also takes -1, the unlimited value,
            // whenever it appears.
            if (allowedDepth > maxDepth || allowedDepth == -1)
               maxDepth = allowedDepth;
         }
         DaoManager.commitTransaction();

         // A request without an end date fails whenever the user's best date is not null. A dated
         // request fails when it ends after that date, for example a requested end 20 days away
         // against rights ending in 10 days.
         if (maxDate != null
             && ((date == null) || (maxDate.before(date))))

            return LocaleBundle.getText("sb.dialog.KeyCreationDialog.errEndDateRestricted");

         // An unlimited request (-1) passes only when maxDepth is -1. A limited request fails when
         // it is larger, so maxDepth 2 with depth 3 is rejected.
         if (maxDepth < depth || (depth == -1 && maxDepth != -1))
            return LocaleBundle.getText("sb.dialog.KeyCreationDialog.errKeyDepthRestricted");

      }
      return null;
   }

   // a null date means no expiration and therefore wins over any other date
   private static Date getBestExpirationDate(Date currentBestDate, Date currentDate) {
      // Returns the later of the two dates, and keeps the current best on a tie. With best = now
      // and a key end of null, the condition is false, so null comes back and no date can beat it
      // afterwards.
      if (currentBestDate == null || (currentDate != null && !currentDate.after(currentBestDate)))
         return currentBestDate;

      return currentDate;
   }

   /**
    * Makes one key per book for the given user, level and dates. The depth comes from the spinner,
    * or is -1 when no limit is ticked. The key's signature is appended as one line, and CO keys
    * follow when the CO box is ticked.
    */
   protected void createBooksKey(StringBuffer buff,
                                 User user,
                                 Level level,
                                 Date sd,
                                 Date ed) {

      Key key;
      SelnovikDao selnovikDao = DaoManager.getBookDao();

      for (BookMetadata metadata : bookMetas) {
         key = new Key(KeyType.BOOK,
               level,
               metadata.getBookCode(),
               user);

         key.setStartDate(sd);
         key.setEndDate(ed);

         if (cbxLimitDepth.isSelected())
            key.setDepth(((Number) spnrKeyDepth.getValue()).intValue());
         else
            key.setDepth(-1);

         buff.append(KeyManager.generateSignature(key));
         buff.append('\n');

         if (cbxExemptionCO.isSelected()) {
            Selnovik book = selnovikDao.findByBookCode(metadata.getBookCode());

            Set<Thingy> bookThingies;

            // A book not found in the DAO falls back to the owner's active book, which needs the
            // owner to be an EditorInterface.
            if (book == null)
               bookThingies = ((EditorInterface) getOwner()).getActiveBook().getAllThingiesAndRepeatingThingies();
            else
               bookThingies = book.getAllThingiesAndRepeatingThingies();

            createCOKeys(buff, bookThingies, user, sd, ed);
         }
      }
   }

   /**
    * Shows or hides the depth and CO controls and builds the access panel if init has not, with
    * BOOK_PREVIEW as its minimum access and a wider panel on Unix. It then re-places the panel in
    * row 0, packs, applies handleAccessLevel and re-centres the dialog.
    */
   public void setAdvancedMode(boolean isAdvanced) {
      super.setAdvancedMode(isAdvanced);

      cbxLimitDepth.setVisible(isAdvanced);
      cbxExemptionCO.setVisible(isAdvanced);
      spnrKeyDepth.setVisible(isAdvanced);
      lblKeyDepthExplanation.setVisible(isAdvanced);

      Container pane = getContentPane();

      if (accessLevel == null) {
         accessLevel = new AccessLevelPanel();
      if (Platform.isUnix()) {         
         accessLevel.setMaximumSize(new Dimension(750, 370));
         accessLevel.setPreferredSize(new Dimension(750, 370));
         accessLevel.setMinimumSize(new Dimension(600, 370));
      } else {
         accessLevel.setMaximumSize(new Dimension(600, 300));
         accessLevel.setPreferredSize(new Dimension(600, 300));
         accessLevel.setMinimumSize(new Dimension(600, 300));
      }
         accessLevel.setMinimumAccess(Level.BOOK_PREVIEW);

         accessLevel.getSlider().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               handleAccessLevel();
            }
         });
      }

      // Adding a component that is already in this pane re-places it under the new constraints.
      // Here that means no fill and 5-pixel insets.
      pane.add(accessLevel, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

      // Leaves the CO checkbox visible. In advanced mode the handleAccessLevel call below may hide
      // it again, but otherwise that call returns early and the checkbox stays shown.
      cbxExemptionCO.setVisible(true);
      pack();
      handleAccessLevel();
      setLocationRelativeTo(null);
   }

   /**
    * Does nothing unless the advanced toggle is selected. For levels where isLowerThan(BOOK_EDIT)
    * holds, the CO box is hidden and unticked. At BOOK_OWNER it is only hidden, so its tick is
    * kept and createBooksKey still makes CO keys.
    */
   protected void handleAccessLevel() {
      if (!btnAdvanced.isSelected())
         return;

      if (accessLevel.getLevel().isLowerThan(Level.BOOK_EDIT)) {
         cbxExemptionCO.setVisible(false);
         cbxExemptionCO.setSelected(false);
      } else
         cbxExemptionCO.setVisible(!accessLevel.getLevel().equals(Level.BOOK_OWNER));

      lblKeyDepthExplanation.setText(levelDepthDescriptions.get(accessLevel.getLevel()));
   }

}

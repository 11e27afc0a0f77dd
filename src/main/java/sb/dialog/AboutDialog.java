package sb.dialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import sb.Selnovik;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.kit.writer.KitXMLWriter;
import sb.model.User;
import sb.ui.SplashScreen;
import sb.ui.action.DisposeListener;
import sb.ui.editor.Editor;
import sb.util.RegistrationInfo;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.WidgetManager;

public class AboutDialog extends SDialog {

    protected RegistrationInfo regInfo;

    protected JButton btnOk = WidgetManager.getOkButton();
    protected JButton btnCredits = WidgetManager.getButton("sb.dialog.AboutDialog.btnCredits");

    /**
     * Run through invokeLater from setVisible, so the focus request is processed after the show
     * request rather than while the dialog is still hidden.
     */
    Runnable requestFocusRunnable = new Runnable() {
        public void run() {
            btnOk.requestFocus();
        }
    };

    public AboutDialog(Dialog parent) {
        super(parent, "lbl.Title.AboutDialog", true);

        initGUI();
    }

    public AboutDialog(Frame owner) {
        super(owner, "lbl.Title.AboutDialog", true);

        initGUI();
    }

   /**
    * Adds the content in grid rows 0 to 4 and fills in the user from the registration key, if
    * there is one. It then sets the content pane and packs, so the packed size is the
    * ContentPane's image-based size.
    */
   private void initGUI() {
        ContentPane contentPane = new ContentPane();
        contentPane.setLayout(new GridBagLayout());

        Font textFont = UIManager.getFont("Label.font");
        // The look-and-feel's label colour, as a hex string, goes into the HTML color attribute so
        // both HTML panes match ordinary labels.
        String textColor = KitXMLWriter.colorToHex(UIManager.getColor("Label.foreground"));

        StringBuffer buff = new StringBuffer();

        // The font tag reuses the look-and-feel label font name, so the HTML text renders in the
        // same face as plain labels.
        buff.append("<font face=\"");
        buff.append(textFont.getFontName());
        buff.append("\" size=\"3\"");

        buff.append(" color=\"").append(textColor).append('"');
        buff.append('>');

        buff.append("<br><b>");
        getRegistrationInfo().isPro();

        String id = Editor.getEditorId();
        // The product name is a bundle text keyed by the editor id, so the heading changes with
        // Editor.getEditorId().
        buff.append(LocaleBundle.loadText(id));

        buff.append(" ");
        buff.append(Selnovik.VERSION_AND_BUILD);
        buff.append("<br>");
      buff.append("JVM version: ").append(System.getProperty("java.vm.version"));
        buff.append("<br>");
      buff.append(SplashScreen.lblPatentPending);
      buff.append("<br>");
      buff.append(LocaleBundle.loadText("sb.dialog.AboutDialog.Copyright"));

        buff.append("</b><br><br>");

          buff.append(LocaleBundle.loadText("sb.dialog.AboutDialog.CopyrightInfo"));


      buff.append("</font>");
        buff.append("</body>");

        JEditorPane edpMsg = WidgetManager.getEditorPane();
        edpMsg.setOpaque(false);
        edpMsg.setEditable(false);
        // A zero margin lets the message text line up with the 10-pixel side insets used by the
        // other rows.
        edpMsg.setMargin(new Insets(0,0,0,0));
        edpMsg.setContentType("text/html");
        edpMsg.setText(buff.toString());

        JEditorPane edpWarning = WidgetManager.getEditorPane();
        edpWarning.setOpaque(false);
        edpWarning.setEditable(false);
        edpWarning.setContentType("text/html");

        // The same buffer is reused for the warning. Clearing it keeps the message markup out of
        // the warning pane.
        buff.delete(0, buff.length());

        buff.append("<font face=\"");
        buff.append(textFont.getFontName());
        buff.append("\" size=\"3\"");
        buff.append(" color=\"").append(textColor).append('"');
        buff.append('>');

        buff.append(LocaleBundle.loadText("sb.dialog.AboutDialog.Warning"));
        buff.append("</font>");

        edpWarning.setText(buff.toString());
        
        btnOk.addActionListener(new DisposeListener(this));
        btnCredits.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              // The Credits dialog is parented to this dialog, so it opens over the About box.
              CreditsDialog cDlg = new CreditsDialog(AboutDialog.this);
              cDlg.setVisible(true);
           }
        });
        
        JLabel lblUser = WidgetManager.getTextLabel("sb.dialog.AboutDialog.User"); 
        JLabel lblUserName = WidgetManager.getLabel();
        JLabel lblLanugage = WidgetManager.getLabel();
        
        Separator s = new Separator(0);
        JPanel pnlLicensedTo = WidgetManager.getPanel();
        pnlLicensedTo.setBorder(new TitledBorder(LocaleBundle.getText("sb.dialog.AboutDialog.LicensedTo")));
        pnlLicensedTo.setOpaque(false);
        pnlLicensedTo.setLayout(new GridBagLayout());
        pnlLicensedTo.add(lblUser, new GridBagConstraints(0, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
        pnlLicensedTo.add(lblUserName, new GridBagConstraints(1, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));

        // Weights of 1.0 make the message row take any spare space. The 90-pixel top inset starts
        // the text 90 pixels below the top of the background image.
        contentPane.add(edpMsg, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(90, 10, 0, 10), 0, 0));

        contentPane.add(pnlLicensedTo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
        
        contentPane.add(s, new GridBagConstraints(0, 2, 1, 1, 1.0, 0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 5));
        
        contentPane.add(edpWarning, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
        
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p.setOpaque(false);
        
        p.add(btnOk);
        p.add(btnCredits);
        // The 30-pixel ipadx widens the button row's cell, and EAST anchoring pins the buttons to
        // the right edge.
        contentPane.add(p, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
              GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 30, 0));
        
        
        RegistrationInfo info = getRegistrationInfo();
        // Without a registration key the user label stays empty. With one, the key's user is read
        // between startTransaction and commitTransaction.
        if (info.getRegistrationKey() != null) {
           DaoManager.startTransaction();
           User user = info.getRegistrationKey().getUser();
           lblUserName.setText(user.getEmail());
           lblLanugage.setText(user.getLanguage());
           DaoManager.commitTransaction();
        }

        setContentPane(contentPane);

        // The pack result is the image size minus 2 in each direction, taken from
        // ContentPane.getPreferredSize. setResizable(false) then keeps the dialog at that size.
        pack();
        center();
        setResizable(false);
    }

    /**
     * Showing re-centres the dialog on the screen every time, after center() already ran in
     * initGUI. Hiding just passes through.
     */
    public void setVisible(boolean b) {
        if (b) {
            SwingUtilities.invokeLater(requestFocusRunnable);

            getRootPane().setDefaultButton(btnOk);

            // center the dialog on the screen
            setLocationRelativeTo(null);
        }

        super.setVisible(b);
    }

   /**
    * Built for whichever user is active on the first call. Later calls return the same object even
    * if the active user changes.
    */
   private RegistrationInfo getRegistrationInfo() {
      if (regInfo == null) {
         regInfo = new RegistrationInfo(UserManager.getActiveUser());
       }
      return regInfo;
   }
    
    /**
     * Content pane that paints the background image and reports a fixed size. For a 400x300 icon,
     * dimension is 398x298, and paintComponent draws the image at 400x300 from the origin, so the
     * last two pixels on each axis fall outside the reported size.
     */
    public static class ContentPane extends JPanel {
        protected ImageIcon imgBg = LocaleBundle.loadImageIcon("icn.AboutDialog.Background");
        protected Dimension dimension = new Dimension(imgBg.getIconWidth() - 2, imgBg.getIconHeight() - 2);

        public Dimension getPreferredSize() {
            return dimension;
        }

        /**
         * Returns the fixed image-based dimension whatever the panel's real bounds are, so any
         * code asking this panel for its size sees the image size.
         */
        public Dimension getSize() {
            return dimension;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (imgBg != null)
                g.drawImage(imgBg.getImage(), 0, 0, dimension.width + 2, dimension.height + 2, null);
        }
    }
}

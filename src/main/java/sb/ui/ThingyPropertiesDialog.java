package sb.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.hibernate.validator.EmailValidator;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.fullscr.FullScreenWindow;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.ObjectPermission;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.metadata.CopyrightPanel;
import sb.ui.metadata.SecurityPanel;
import sb.ui.metadata.ThingyCopyrightHolderPanel;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.util.UrlValidator;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class ThingyPropertiesDialog extends SDialog
{
    private JTextField tfdObjName = WidgetManager.getTextField("tfd.Default");

    private JTextField tfdObjType = WidgetManager.getTextField("tfd.Default");

    private JTextArea txaObjDesc = WidgetManager.getTextArea("txa.Default");

    private JTextArea txaNotes = WidgetManager.getTextArea("txa.Default");

    private JButton btnCancel = WidgetManager.getCancelButton();

    private JButton btnOk = WidgetManager.getOkButton();

    private CopyrightPanel tabCopyright = new CopyrightPanel(null);

    private SecurityPanel tabSecurity = new SecurityPanel();

    private Thingy thingy;

    private Editor editor;

    protected JTabbedPane tabbedPane = WidgetManager.getTabbedPane();

    protected EmailValidator validator = new EmailValidator();

    /**
     * Dialog c-tor.
     * 
     * @param owner
     *            Owner frame.
     */
    public ThingyPropertiesDialog(Frame owner)
    {
        super(owner, "lbl.ObjPropDlg.Title", true);

        /* Resolve the editor from the owner frame. */
        if (owner instanceof Editor)
        {
            editor = (Editor) owner;
        }
        else
        {
            // Any owner that is not an Editor must be a FullScreenWindow, or this cast throws
            // ClassCastException.
            editor = ((FullScreenWindow) owner).getEditor();
        }

        validator.initialize(null);

        /* Init GUI. */
        initGUI();
    }

    /**
     * Initialize GUI.
     */
    private void initGUI()
    {
        /* Set max lengths. */
        tfdObjName.setDocument(new MaxLengthDocument(100));
        // Limits the field lengths: name 100, type 20, description 1000 and notes 200 characters.
        tfdObjType.setDocument(new MaxLengthDocument(20));
        txaObjDesc.setDocument(new MaxLengthDocument(1000));
        txaNotes.setDocument(new MaxLengthDocument(200));

        /* Make the panel containing the buttons. */
        JPanel pnlButtons = WidgetManager.getPanel();

        pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // Cancel comes before OK on Mac and after it elsewhere.
        if (Platform.isMac())
        {
            pnlButtons.add(btnCancel);
            pnlButtons.add(btnOk);
        }
        else
        {
            pnlButtons.add(btnOk);
            pnlButtons.add(btnCancel);
        }

        alignSizes(new JComponent[] { btnOk, btnCancel });

        /* Make panels tab. */
        JPanel tabMainProperties = createMainPropertiesPanel();

        tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tabbedPane.add(tabMainProperties, LocaleBundle.loadText("lbl.ObjPropDlg.PropTab"));
        tabbedPane.add(tabCopyright, LocaleBundle.loadText("lbl.ObjPropDlg.CopyrightTab"));
        tabbedPane.add(tabSecurity, LocaleBundle.loadText("lbl.ObjPropDlg.SecurityTab"));

        /* Layout the elements in a proper manner. */
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        /* Set ok as a default button. */
        getRootPane().setDefaultButton(btnOk);

        /* Set action listeners. */
        setActionListeners();

        /* Initialize and center. */
        pack();
        setResizable(false);
        center();
    }

    /**
     * The method to start the dialog.
     * 
     * @param target
     *            Object target.
     */
    public void initData(Thingy target)
    {
        /* Save thingy reference. */
        thingy = target;

        /* Set object type. */
        setUpObjectType();

        Thingy topThingy = thingy;
        if (topThingy instanceof TextThingy)
        {
            topThingy = ((TextThingy) topThingy).getChainTop();
        }
        /* Set attributes. */
        tfdObjName.setText(topThingy.getName());
        txaObjDesc.setText(topThingy.getDescription());
        txaNotes.setText(topThingy.getNotes());

        tabSecurity.setUsagePermission(topThingy.getUsagePermission());
        tabCopyright.initData(topThingy.getThingyMetadata());

        if (!Permissions.isBookCopyrightEditAllowed())
        {
            /* Cannot edit book copyright */
            tabCopyright.getBtnPasteProps().setEnabled(false);
            tabCopyright.getBtnCopyProps().setEnabled(false);
        }

        if (DrmManager.hasOwnership(thingy))
        {
            /* cant update object metadata */
            tabCopyright.getBtnPasteProps().setEnabled(false);
        }

        /* Select first tab. */
        tabbedPane.setSelectedIndex(0);

        /* Set location and default button. */
        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnOk);
    }

    /**
     * These action listeners close the dialog.
     */
    private void setActionListeners()
    {
        /* Create action listener. */
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                /* Handle ok button. */
                if (e.getSource().equals(btnOk))
                {
                    try
                    {
                        /* Validate data. */
                        validateData();

                        /* Set o.k. */
                        modalResult = 0;
                    }
                    catch (IllegalArgumentException ex)
                    {
                        JOptionPane.showMessageDialog(ThingyPropertiesDialog.this, ex.getMessage(),
                                ThingyPropertiesDialog.this.getTitle(), JOptionPane.WARNING_MESSAGE);

                        return;
                    }
                }
                else
                {
                    /* Set cancel. */
                    modalResult = 2;
                }

                /* Hide dialog. */
                hide();
            }
        };

        btnCancel.addActionListener(actionListener);
        btnOk.addActionListener(actionListener);
    }

    /**
     * Validate input data.
     * 
     * @throws IllegalArgumentException
     *             Throws whenever data is invalid.
     */
    protected void validateData() throws IllegalArgumentException
    {
        /* Check email. */
        if ( //
        tabCopyright.getCopyrightHolder().getEmail().trim().length() > 0 && //
                !validator.isValid(tabCopyright.getCopyrightHolder().getEmail())//
        )
        {
            throw new IllegalArgumentException(LocaleBundle
                    .getText("sb.ui.ThingyPropertiesDialog.WrongEmail"));
        }

        /* Check URL. */
        if ( //
        tabCopyright.getCopyrightHolder().getURL().trim().length() > 0 && //
                !UrlValidator.isValid(tabCopyright.getCopyrightHolder().getURL())//
        )
        {
            throw new IllegalArgumentException(LocaleBundle
                    .getText("sb.ui.ThingyPropertiesDialog.WrongUrl"));
        }
    }

    /**
     * Changes object properties based on what user has chosen.
     */
    public void saveProperties()
    {
        Thingy topThingy = thingy;
        if (topThingy instanceof TextThingy)
        {
            topThingy = ((TextThingy) topThingy).getChainTop();
        }

        topThingy.setName(tfdObjName.getText());
        topThingy.setDescription(txaObjDesc.getText());
        topThingy.setNotes(txaNotes.getText());

        setSecurityProperties();
        setCopyrightProperties();
    }

    private void setSecurityProperties()
    {
        Thingy topThingy = thingy;
        // The old permission is read from the thingy before it is replaced by its chain top, so
        // for a text thingy the comparison uses the thingy's own permission, not the top's.
        ObjectPermission oldPermission = topThingy.getUsagePermission();
        if (topThingy instanceof TextThingy)
        {
            topThingy = ((TextThingy) topThingy).getChainTop();
        }

        topThingy.setUsagePermission(tabSecurity.getUsagePermission());

        if (!oldPermission.equals(tabSecurity.getUsagePermission()))
        {
            // Any permission change, compared with equals, makes the active user the owner.
            topThingy.setOwner(UserManager.getActiveUser());
        }

        Surface surf = editor.getSurfaceManager().getSurfaceForPage(thingy.getPage());

        // Only Swing surfaces are repainted, and the cast to Component assumes every SwingSurface
        // is one.
        if (surf instanceof SwingSurface)
        {
            ((Component) surf).repaint();
        }
    }

    private void setCopyrightProperties()
    {
        Thingy topThingy = thingy;
        if (topThingy instanceof TextThingy)
        {
            topThingy = ((TextThingy) topThingy).getChainTop();
        }

        // Copyright tab data.
        ThingyCopyrightHolderPanel holder = tabCopyright.getCopyrightHolder();

        // Save copyright data.
        boolean isChanged = false;
        String oldValue = topThingy.getThingyMetadata().getCopyrightHolder();

        // A field counts as changed only if it had a non-null old value that differs. A first-time
        // value never triggers a change in ownership.
        isChanged = (oldValue != null) && !oldValue.equals(holder.getHolderName());

        topThingy.getThingyMetadata().setCopyrightHolder(holder.getHolderName());

        oldValue = topThingy.getThingyMetadata().getCopyrightAddress();
        isChanged = isChanged || (oldValue != null) && !oldValue.equals(holder.getAddress());

        topThingy.getThingyMetadata().setCopyrightAddress(holder.getAddress());

        oldValue = topThingy.getThingyMetadata().getCopyrightEmail();
        isChanged = isChanged || (oldValue != null) && !oldValue.equals(holder.getEmail());

        topThingy.getThingyMetadata().setCopyrightEmail(holder.getEmail());

        oldValue = topThingy.getThingyMetadata().getCopyrightUrl();
        isChanged = isChanged || (oldValue != null) && !oldValue.equals(holder.getURL());

        if (holder.getURL() != null && holder.getURL().length() > 0)
        {
            // A non-empty URL is stored as returned by UrlValidator.handleURL. An empty or null
            // URL is stored unchanged.
            topThingy.getThingyMetadata().setCopyrightUrl(UrlValidator.handleURL(holder.getURL()));
        }
        else
        {
            topThingy.getThingyMetadata().setCopyrightUrl(holder.getURL());
        }

        oldValue = topThingy.getThingyMetadata().getCopyrightYear();
        isChanged = isChanged || (oldValue != null) && !oldValue.equals(holder.getYear());

        topThingy.getThingyMetadata().setCopyrightYear(holder.getYear());

        // Values are saved regardless. Only the ownership change is suppressed for a cannot-omit
        // permission.
        if (topThingy.getUsagePermission().isCannotOmit())
        {
            /* thingy cannot be changed */
            isChanged = false;
        }

        /* If something is changed. */
        if (isChanged)
        {
            topThingy.setOwner(UserManager.getActiveUser());
        }
    }

    /**
     * Method sets up proper string in o "objectType" field based on objetc instance.
     */
    private void setUpObjectType()
    {
        String label = null;

        // The order matters for overlapping types: the first matching instanceof picks the label.
        // A graphics thingy that is not a line, rectangle or oval leaves the field text unchanged.
        if (thingy instanceof GroupThingy)
        {
            label = "lbl.InteractiveCompName.GraphicsBox";
        }
        else if (thingy instanceof TextThingy)
        {
            label = "lbl.InteractiveCompName.TextBox";
        }
        else if (thingy instanceof ImageThingy)
        {
            label = "lbl.InteractiveCompName.ImageBox";
        }
        else if (thingy instanceof MediaThingy)
        {
            MediaThingy mediaThingy = (MediaThingy) thingy;

            if (mediaThingy.isAudio())
            {
                label = "lbl.InteractiveCompName.Audio";
            }
            else
            {
                label = "lbl.InteractiveCompName.Video";
            }
        }
        else if (thingy instanceof GraphicsThingy)
        {
            GraphicsThingy graphicsThingy = (GraphicsThingy) thingy;

            if (graphicsThingy.isLine())
            {
                label = "lbl.InteractiveCompName.LineGraphicsBox";
            }
            else if (graphicsThingy.isRectangle())
            {
                label = "lbl.InteractiveCompName.RectangleGraphicsBox";
            }
            else if (graphicsThingy.isOval())
            {
                label = "lbl.InteractiveCompName.OvalGraphicsBox";
            }
        }

        if (label != null)
        {
            String objectType = LocaleBundle.loadText(label);
            tfdObjType.setText(objectType);
        }

        tfdObjType.setEditable(false);
    }

    /**
     * Method creates and returns properties panel.
     * 
     * @return Properties panel.
     */
    private JPanel createMainPropertiesPanel()
    {
        /* Create panel for properties tab. */
        JPanel tabProperties = createPropertiesPanel();

        /* Encapsulate properties tab into the main one. */
        JPanel mainPanel = WidgetManager.getPanel();

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(tabProperties, BorderLayout.CENTER);

        return mainPanel;
    }

    /**
     * Method returns panel wich is responsible for general object properties. This tab has attributes like name,
     * description, object type and notes.
     * 
     * @return Properties panel.
     */
    private JPanel createPropertiesPanel()
    {
        /* Disable object name alt-key accelerator to enable the accelerator in the upper menu bar. */
        tfdObjName.setFocusAccelerator((char) 0x00);

        /* Instantiate labels. */
        JLabel lblObjName = WidgetManager.getTextLabel("lbl.ObjPropDlg.ObjName");
        JLabel lblObjType = WidgetManager.getTextLabel("lbl.ObjPropDlg.ObjType");
        JLabel lblObjTxtDesc = WidgetManager.getTextLabel("sb.ui.ObjectPropertiesDialog.lbl.Description");

        JLabel lblNotes = WidgetManager.getTextLabel("lbl.ObjPropDlg.Notes");

        /* Set label display properties. */
        lblObjName.setLabelFor(tfdObjName);
        lblObjTxtDesc.setLabelFor(txaObjDesc);

        lblNotes.setLabelFor(txaNotes);

        /* Build schedule panel. */
        JPanel tabProperties = WidgetManager.getPanel();

        tabProperties.setLayout(new GridBagLayout());

        /* Objectliste 1. rekke. */
        tabProperties.add(lblObjName, new GridBagConstraints(/*col*/0, /*row*/0, //
                /*colspan*/1, /*rowspan*/1, //
                /*weight x*/0, /*weight y*/0, //
                /* */GridBagConstraints.WEST, /*fill*/GridBagConstraints.NONE, //
                /*insets*/new Insets(6, 6, 0, 6), /*ipad x*/0, /*ipad y*/0));

        tabProperties.add(tfdObjName, new GridBagConstraints(/*col*/1, /*row*/0, //
                /*colspan*/1, /*rowspan*/1, //
                /*weight x*/1.0, /*weight y*/0, //
                /* */GridBagConstraints.NORTHWEST, /*fill*/GridBagConstraints.HORIZONTAL, //
                /*insets*/new Insets(6, 6, 0, 6), /*ipad x*/0, /*ipad y*/0));

        /* Rekkene 2-3. */
        tabProperties.add(lblObjTxtDesc, new GridBagConstraints(/*col*/0, /*row*/1, //
                /*colspan*/1, /*rowspan*/2, //
                /*weight x*/0, /*weight y*/0, //
                /* */GridBagConstraints.NORTHWEST, /*fill*/GridBagConstraints.NONE, //
                /*insets*/new Insets(6, 6, 0, 6), /*ipad x*/0, /*ipad y*/0));

        /* Legg til objectbeskrivelse. */
        JScrollPane descScroll = WidgetManager.getScrollPane();
        descScroll.getViewport().add(txaObjDesc);
        descScroll.setPreferredSize(new Dimension(100, 50));

        tabProperties.add(descScroll, new GridBagConstraints(/*col*/1, /*row*/1, //
                /*colspan*/1, /*rowspan*/2, //
                /*weight x*/1.0, /*weight y*/0, //
                /* */GridBagConstraints.NORTHWEST, /*fill*/GridBagConstraints.HORIZONTAL, //
                /*insets*/new Insets(6, 6, 0, 6), /*ipad x*/0, /*ipad y*/0));

        /* 4. rekke. */
        tabProperties.add(lblObjType, new GridBagConstraints(/*col*/0, /*row*/3, //
                /*colspan*/1, /*rowspan*/1, //
                /*weight x*/0, /*weight y*/0, //
                /* */GridBagConstraints.WEST, /*fill*/GridBagConstraints.NONE, //
                /*insets*/new Insets(6, 6, 0, 6), /*ipad x*/0, /*ipad y*/0));

        tabProperties.add(tfdObjType, new GridBagConstraints(/*col*/1, /*row*/3, //
                /*colspan*/1, /*rowspan*/1, //
                /*weight x*/1.0, /*weight y*/0, //
                /* */GridBagConstraints.NORTHWEST, /*fill*/GridBagConstraints.HORIZONTAL, //
                /*insets*/new Insets(6, 6, 0, 6), /*ipad x*/0, /*ipad y*/0));

        /* Rekkene 8-9. */
        tabProperties.add(lblNotes, new GridBagConstraints(/*col*/0, /*row*/7, //
                /*colspan*/1, /*rowspan*/2, //
                /*weight x*/0, /*weight y*/0, //
                /* */GridBagConstraints.NORTHWEST, /*fill*/GridBagConstraints.HORIZONTAL, //
                /*insets*/new Insets(6, 6, 6, 6), /*ipad x*/0, /*ipad y*/0));

        JScrollPane notesScroll = WidgetManager.getScrollPane(txaNotes);
        notesScroll.setPreferredSize(new Dimension(100, 50));

        tabProperties.add(notesScroll, new GridBagConstraints(/*col*/1, /*row*/7, //
                /*colspan*/1, /*rowspan*/2, //
                /*weight x*/1.0, /*weight y*/1.0, //
                /* */GridBagConstraints.NORTHWEST, /*fill*/GridBagConstraints.BOTH, //
                /*insets*/new Insets(6, 6, 6, 6), /*ipad x*/0, /*ipad y*/0));

        return tabProperties;
    }

    /**
     * Method sets if all fields are editable or not.
     * 
     * @param editable
     *            true, if object can be edited.
     */
    public void setEditable(boolean editable)
    {
        tfdObjName.setEditable(editable);
        txaObjDesc.setEditable(editable);
        txaNotes.setEditable(editable);

        // Grouped thingies, and groups themselves, never get an editable security tab. This throws
        // NullPointerException if called before initData.
        boolean isGrouped = thingy instanceof GroupThingy || thingy.getGroupThingy() != null;

        tabSecurity.setEditable(editable && !isGrouped);
        tabCopyright.setEditable(editable && Permissions.isBookCopyrightEditAllowed());
    }
}

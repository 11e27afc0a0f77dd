/*
 * A modal dialog that collects an optional validity window plus a target directory and file name,
 * then writes signed content-owner keys to that file. A caller first passes the items through
 * setPageItems, which seeds the path from the shared KeyChainDialog chooser and resets the form.
 * okAction then validates the dates, builds the file name with prepFile and writes the text from
 * createKeys. createKeys emits one key per owned item, either for each entry of the user-code list
 * or once with no user. The Advanced toggle shows or hides the date controls and switches between
 * two dialog sizes.
 */
package sb.dialog;

import com.selnovik.key.KeyManager;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.Thingy;
import sb.model.User;
import sb.ui.KeyChainDialog;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class KeyCreationDialog extends SDialog {

	/**
	 * One day in milliseconds (86,400,000). It is the default gap between now and the end date,
	 * and the minimum gap checkValidValues requires between the start and end calendar days.
	 */
	protected static final long DAY_TIME = 24 * 60 * 60 * 1000l;

    /**
     * The constructors assign these per platform before calling init. setAdvancedMode passes them
     * to setSize, so they must be set before init runs.
     */
    public Dimension DEFAULT_SIZE_SIMPLE;
    public Dimension DEFAULT_SIZE_ADVANCED;

	protected JButton btnOk = WidgetManager.getButton("sb.dialog.KeyCreationDialog.btnCreateKey");
    protected JButton btnCancel = WidgetManager.getCancelButton(); 
    protected JToggleButton btnAdvanced = WidgetManager.getToggleButton("sb.dialog.KeyCreationDialog.btnAdvanced");

    protected JCheckBox cbxStartDate = WidgetManager.getCheckBox("sb.dialog.KeyCreationDialog.cbxEmptyStartDate");
    protected JCheckBox cbxEndDate = WidgetManager.getCheckBox("sb.dialog.KeyCreationDialog.cbxEmptyEndDate");
    /**
     * Both choosers are built with the current date, but init clears them to null. A null date
     * means no bound.
     */
    protected JDateChooser startDate = new JDateChooser(new Date(System.currentTimeMillis()));
    protected JDateChooser endDate = new JDateChooser(new Date(System.currentTimeMillis()));

    /**
     * When the model is empty, createKeys generates a single set of keys with a null user.
     */
    protected JList lstUserCodes = new JList();
    private JLabel lblPath = WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.lblPath");
	protected JLabel lblPathValue = WidgetManager.getTextLabel();
	private JButton btnBrowse = WidgetManager.getButton("sb.dialog.KeyCreationDialog.btnBrowse");

	private JLabel lblFileName = WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.lblFileName");
	protected JTextField tfFilaName = WidgetManager.getTextField();

	protected JLabel keyNotes = WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.lblContentKeyNotes");

	protected JPanel filler = new JPanel();

	/**
	 * Set by setPageItems. createKeys iterates it, so okAction must not run before setPageItems
	 * has supplied a collection.
	 */
	protected Collection<Thingy> thingies;

	public KeyCreationDialog(JDialog owner) {
		super(owner, "sb.dialog.KeyCreationDialog.title", true);
        
        // On Mac the dialog is 50 pixels taller in simple mode and 40 pixels taller in advanced
        // mode.
        if(Platform.isMac()){
    		DEFAULT_SIZE_SIMPLE = new Dimension(640, 250);
    		DEFAULT_SIZE_ADVANCED = new Dimension(640, 300);
        }else{
    		DEFAULT_SIZE_SIMPLE = new Dimension(640, 200);
    		DEFAULT_SIZE_ADVANCED = new Dimension(640, 260);	
        }
		
		// init must come after the sizes are assigned, because it ends with
		// setAdvancedMode(false), which calls setSize with DEFAULT_SIZE_SIMPLE.
		init();
	}

	public KeyCreationDialog(JFrame owner) {
		super(owner, "sb.dialog.KeyCreationDialog.title", true);
        
        if(Platform.isMac()){
     		DEFAULT_SIZE_SIMPLE = new Dimension(640, 250);
    		DEFAULT_SIZE_ADVANCED = new Dimension(640, 300);
        }else{
    		DEFAULT_SIZE_SIMPLE = new Dimension(640, 200);
    		DEFAULT_SIZE_ADVANCED = new Dimension(640, 260);	
        }
		
		init();
	}

	protected void init() {
		// Dates start empty so that an unchecked box contributes no date to validation or to the
		// generated keys.
		startDate.setDate(null);
		endDate.setDate(null);

		lblPathValue.setBorder(new LineBorder(UIManager.getColor("controlDkShadow")));

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okAction();
			}
		});

		btnAdvanced.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAdvancedMode(btnAdvanced.isSelected());
			}
		});

		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser is a static shared with KeyChainDialog, so its mode is forced to
				// directories on every use.
				KeyChainDialog.jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				if (KeyChainDialog.jfc.showSaveDialog(KeyCreationDialog.this) == JFileChooser.APPROVE_OPTION) {
					// When a file is returned, its parent becomes the chooser's current directory;
					// otherwise the selection itself does. The next browse or setPageItems starts
					// from that directory.
					if (KeyChainDialog.jfc.getSelectedFile().isFile()) {
						KeyChainDialog.jfc.setCurrentDirectory(KeyChainDialog.jfc.getSelectedFile().getParentFile());
					} else {
						KeyChainDialog.jfc.setCurrentDirectory(KeyChainDialog.jfc.getSelectedFile());
					}
					lblPathValue.setText(KeyChainDialog.jfc.getSelectedFile().getAbsolutePath());
                    KeyChainDialog.storeKeysPathParam();
				}
			}
		});

		cbxStartDate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startDate.setEnabled(cbxStartDate.isSelected());
				// Checking the box fills in the current moment, and unchecking restores null, so
				// the date value always follows the checkbox.
				if (cbxStartDate.isSelected()) {
					startDate.setDate(new Date());
				} else {
					startDate.setDate(null);
				}
			}
		});
		cbxEndDate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				endDate.setEnabled(cbxEndDate.isSelected());
				if (cbxEndDate.isSelected()) {
					// Defaults to exactly one day ahead. For example, checking both boxes at 10:00
					// on the 5th gives a start of the 5th and an end of 10:00 on the 6th. After
					// truncation to midnight, start plus DAY_TIME equals the end rather than
					// exceeding it, so validation passes.
					endDate.setDate(new Date(System.currentTimeMillis() + DAY_TIME));
				} else {
					endDate.setDate(null);
				}
			}
		});

		// The choosers stay disabled until their checkbox is ticked.
		startDate.setEnabled(false);
		endDate.setEnabled(false);

        JPanel pLocation = new JPanel(new BorderLayout(5, 5));
        pLocation.add(lblPath, BorderLayout.WEST);
        pLocation.add(lblPathValue, BorderLayout.CENTER);
        pLocation.add(btnBrowse, BorderLayout.EAST);
        // The two labels are given equal sizes so the path value and the file-name field start at
        // the same x position.
        SDialog.alignSizes(new JComponent[]{lblPath, lblFileName});

        JPanel pFile = new JPanel(new BorderLayout(5, 5));
        pFile.add(lblFileName, BorderLayout.WEST);
        pFile.add(tfFilaName, BorderLayout.CENTER);

        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Mac places Cancel before OK; other platforms put OK first.
        if (Platform.isMac()) {
            pnlButtons.add(btnCancel);
            pnlButtons.add(btnOk);
        } else {
            pnlButtons.add(btnOk);
            pnlButtons.add(btnCancel);
        }
        
        SDialog.alignSizes(new JComponent[]{btnOk, btnCancel});

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        // Rows 3 and 4 hold the dates, row 7 the path, row 9 the file name, and rows 10 and 11 the
        // toggle, notes and buttons. keyNotes spans two columns and two rows with full weight, so
        // it takes up any extra space.
        pane.add(cbxStartDate, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        pane.add(startDate, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 70, 0));
        pane.add(cbxEndDate, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        pane.add(endDate, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 70, 0));

        pane.add(pLocation, new GridBagConstraints(0, 7, 3, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 5), 0, 0));
        pane.add(pFile, new GridBagConstraints(0, 9, 3, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));

        pane.add(btnAdvanced, new GridBagConstraints(2, 10, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));

        pane.add(keyNotes, new GridBagConstraints(0, 10, 2, 2, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 300, 0));
      
		pane.add(pnlButtons, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        setAdvancedMode(false);
	}

	public void setPageItems(Collection<Thingy> thingies) {
		// The path label shows the chooser's current directory, and reset clears any dates left
		// from an earlier use of the dialog.
		lblPathValue.setText(KeyChainDialog.jfc.getCurrentDirectory().getAbsolutePath());
		this.thingies = thingies;
		reset();
	}

    protected void okAction() {
        // A non-null result is an error message to show; the dialog then stays open.
        String checkRes = checkValidValues();
        if (checkRes != null) {
            JOptionPane.showMessageDialog(this, checkRes, getTitle(), JOptionPane.ERROR_MESSAGE);
        } else {
            // A blank or whitespace-only name makes OK do nothing, with no message shown.
            if (tfFilaName.getText().trim().length() > 0) {
            	// The trimmed name is joined to the displayed directory, and prepFile adds the
            	// .sbk extension when needed.
            	File keyFile =  prepFile(new File(lblPathValue.getText(), tfFilaName.getText().trim()));
            	KeyChainDialog.storeKeysPathParam();  
    			FileWriter writer = null;
    			try {
    				// If the file already exists, createNewFile just returns false, and the
    				// FileWriter then overwrites its contents.
    				keyFile.createNewFile();
    				writer = new FileWriter(keyFile);
    				writer.write(createKeys());
    				writer.flush();
    				writer.close();
                    // The dialog closes only after the keys have been written and closed without
                    // an IOException.
                    dispose();
                } catch (IOException e) {
        			String message =LocaleBundle.getText("sb.dialog.KeyCreationDialog.saveFileError");
        			String title = LocaleBundle.getText("sb.dialog.KeyCreationDialog.keySavingErrorTitle");
                    JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The writer may already be closed after a successful write; closing it again
                    // has no effect.
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }
                }
            }
        }
    }

    // Appends the ".sbk" extension unless the file name already ends with it
    public static File prepFile(File file) {
        String filename = file.getName();
        // For example, "keys" becomes "keys.sbk" and "keys.txt" becomes "keys.txt.sbk". The check
        // is case-sensitive, so "keys.SBK" becomes "keys.SBK.sbk".
        if (!filename.contains(".")) {
            filename += ".sbk";
        } else {
        	String s = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
            if (!s.equals("sbk")) {
                filename += ".sbk";
            }
        }
        // The file is rebuilt from the original parent path and the adjusted name.
        filename = file.getParent() + File.separator + filename;
        return new File(filename);
    }

	protected String createKeys() {
		StringBuffer buff = new StringBuffer();
		// A date is used only when its box is ticked.
		Date sd = cbxStartDate.isSelected() ? startDate.getDate() : null;
		Date ed = cbxEndDate.isSelected() ? endDate.getDate() : null;

		// The keys for each user code are appended in list order into one buffer, so the file
		// holds every user's keys one after another.
		if (lstUserCodes.getModel().getSize() > 0) {
			for (int i = 0; i < lstUserCodes.getModel().getSize(); i++) {
				User user = new User();
				user.setUserCode(lstUserCodes.getModel().getElementAt(i).toString());
				createCOKeys(buff, thingies, user, sd, ed);
			}
		} else {
			createCOKeys(buff, thingies, null, sd, ed);
		}

		return buff.toString();
	}

	protected static void createCOKeys(StringBuffer buff, Collection<Thingy> all, User user, Date startDate, Date endDate) {
		for (Thingy thingy : all) {
			// Items for which DrmManager reports no ownership are skipped silently.
			if (DrmManager.hasOwnership(thingy)) {
				String pageItemCode = thingy.getPageItemCode();
				Key key = new Key(KeyType.CONTENT, Level.CONTENT_OWNER, pageItemCode, user);
                key.setDepth(-1);
                key.setStartDate(startDate);
                key.setEndDate(endDate);
                // Each signature goes on its own line, ending with a newline.
                buff.append(KeyManager.generateSignature(key)).append('\n');
			}
		}
	}

	protected String checkValidValues() {
		String res = null;

		// Both dates are truncated to local midnight with the deprecated Date constructor, so only
		// calendar days count. A start on the 5th with an end on the 5th is rejected, while an end
		// on the 6th passes.
		if (startDate.getDate() != null && endDate.getDate() != null) {
			long startTime = new Date(startDate.getDate().getYear(), startDate.getDate().getMonth(), startDate.getDate()
					.getDate()).getTime();
			long endTime = new Date(endDate.getDate().getYear(), endDate.getDate().getMonth(), endDate.getDate().getDate())
					.getTime();

			// This returns at once, so the start-before-today check is skipped when the range
			// error applies.
			if (startTime + DAY_TIME > endTime) {
				return LocaleBundle.getText("sb.dialog.KeyCreationDialog.errStartEndDate");
			}
		}

		Date now = new Date(System.currentTimeMillis());
		Date today = new Date(now.getYear(), now.getMonth(), now.getDate());
		// The start is compared with today's midnight, so any time earlier today is still
		// accepted.
		if (startDate.getDate() != null && startDate.getDate().getTime() < today.getTime()) {
			res = LocaleBundle.getText("sb.dialog.KeyCreationDialog.errStartDateToday");
		}

		return res;
	}

	public void setAdvancedMode(boolean advanced) {
		// Hiding the date controls does not clear their values, so dates already chosen still
		// apply to the keys.
		cbxStartDate.setVisible(advanced);
		startDate.setVisible(advanced);

		cbxEndDate.setVisible(advanced);
		endDate.setVisible(advanced);

		filler.setVisible(!advanced);
		if (advanced) {
			btnAdvanced.setText(LocaleBundle.getText("sb.dialog.KeyCreationDialog.btnHideAdvanced"));
			setSize(DEFAULT_SIZE_ADVANCED);
		} else {
			btnAdvanced.setText(LocaleBundle.getText("sb.dialog.KeyCreationDialog.btnAdvanced"));
			setSize(DEFAULT_SIZE_SIMPLE);
		}
	}

	protected void reset() {
		// This puts every date control back in its initial state: empty, disabled, unchecked and
		// hidden.
		startDate.setDate(null);
		startDate.setEnabled(false);
		endDate.setDate(null);
		endDate.setEnabled(false);
		cbxStartDate.setSelected(false);
		cbxEndDate.setSelected(false);
		btnAdvanced.setSelected(false);
		setAdvancedMode(false);
	}
}

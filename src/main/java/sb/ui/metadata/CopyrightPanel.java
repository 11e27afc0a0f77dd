package sb.ui.metadata;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import sb.biz.DrmManager;
import sb.biz.SecurityProperties;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.model.ThingyMetadata;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/** 
 *  Panel that holds the copyright properties of a booklet
 */
public class CopyrightPanel extends JPanel
{
    /**
     * Modes for isSameAsBook: compare the stored metadata objects, or compare the text currently
     * in the holder fields.
     */
    private static final int COMPARE_TO_OBJECT = 0;
    private static final int COMPARE_TO_FIELDS = 1;
	
	private JRadioButton rdbBook = WidgetManager.getRadioButton("sb.ui.metadata.CopyrightPanel.sameAsBook");
	private JRadioButton rdbCustom = WidgetManager.getRadioButton("sb.ui.metadata.CopyrightPanel.customCopyright");
	private ThingyCopyrightHolderPanel pnlCopyrightHolder = new ThingyCopyrightHolderPanel();
	private JButton btnCopyProps = WidgetManager.getTextButton("sb.ui.metadata.SecurityPanel.Copy");
	private JButton btnPasteProps = WidgetManager.getTextButton("sb.ui.metadata.SecurityPanel.Paste");
	
	
	/**
	 * Metadata being edited, set by initData; copy, paste, book population and the custom-radio
	 * listener all read from it.
	 */
	private ThingyMetadata thingyMetadata; 
	
	/**
	 * A single listener instance is shared by both radio buttons, so adding it once per button
	 * registers it for both.
	 */
	private RdbListener btnListener = new RdbListener(); 
	
	/**
	 * Remembered by setEditable so that copyProps enables paste only when the panel may be edited.
	 */
	private boolean editable = true; 
	
	/** 
	 * Creates a new instance of CopyrightPanel 
	 * @param tm the metadata of thingy 
	 */
	public CopyrightPanel(ThingyMetadata tm) 
	{
		// initGUI runs first so the buttons are grouped and have listeners when initData selects
		// one; that selection fires RdbListener, which fills or reloads the fields.
		initGUI(); 
		initData(tm); 		
	}

	/** 
	 * Initializes the graphical user interface 
	 */
	protected void initGUI() 
	{
		// The group keeps the two options exclusive: selecting one deselects the other, which
		// fires a DESELECTED event that the listener ignores.
		ButtonGroup rdbGroup = new ButtonGroup(); 
		rdbGroup.add(rdbBook); 
		rdbGroup.add(rdbCustom); 			
		
		addRadioButtonListeners();
		
		ActionListener actionListener = new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Any source other than the copy button is treated as paste.
				if (e.getSource().equals(btnCopyProps)) 
					copyProps();
				else
					pasteProps();
			}
		};
		
		btnCopyProps.addActionListener(actionListener); 
		btnPasteProps.addActionListener(actionListener); 
		
		JLabel lblCopyInfo = WidgetManager.getTextLabel("sb.ui.metadata.CopyrightPanel.CopyInfo");
		
		// Single column, rows 0 to 5; the glue in the last row has weighty 1.0 and takes all spare
		// height, so the controls stay at the top.
		setLayout(new GridBagLayout()); 
		add(rdbBook,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
											 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(rdbCustom, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
											  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		// The holder fields are indented 20 pixels so they sit under the radio buttons.
		add(pnlCopyrightHolder, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
													   GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));
		
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT)); 
		pnlButtons.add(btnCopyProps); 
		pnlButtons.add(btnPasteProps); 
		add(pnlButtons, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
											   GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		add(lblCopyInfo, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, 
												GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		add(Box.createGlue(), new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
													 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/** 
	 * Initializes the data in the panel 
	 * @param metadata metadata of the thingy. 
	 */
	public void initData(ThingyMetadata metadata) 
	{
		thingyMetadata = metadata; 
		pnlCopyrightHolder.setMetadata(metadata);
		BookMetadata bm = null; 
		// No metadata means no book, which leads into the forced custom branch below.
		Selnovik selnovik = metadata == null ? null : metadata.getThingy().getBook();
		if (selnovik != null)
			bm = selnovik.getBookMetadata();
			
		rdbBook.setEnabled(bm != null); 
		
		// Paste starts disabled until a holder name has been copied into SecurityProperties.
		if (SecurityProperties.getInstance().getCopyrightHolderName() == null)
			btnPasteProps.setEnabled(false);
		
		// Without a booklet or book metadata there is nothing to follow, so custom is forced and
		// the fields are editable.
		if (metadata == null || metadata.getThingy().getBooklet() == null || bm == null)
		{
			rdbBook.setEnabled(false); 
			rdbCustom.setSelected(true);
			pnlCopyrightHolder.setEditable(true); 			
		} 
		else
		{
			// Selecting rdbBook here fires the listener, which overwrites the fields with the
			// book's values.
			if (isSameAsBook(COMPARE_TO_OBJECT, bm))
			{
				rdbBook.setSelected(true);
				pnlCopyrightHolder.setEditable(false); 
				rdbCustom.setEnabled(true); 
			}
			else
				rdbCustom.setSelected(true);
		}
		
		// Runs after the selection has been made, so a published book shows the right option but
		// every control is locked.
		if (selnovik != null && selnovik.isPublished())		
			disableAllControls(); 			
	}	

	/**
	 * checks whether the book's copyright information is empty 
	 * @param bm book's metadata 
	 */
	protected static boolean isCopyrightInfoEmpty(BookMetadata bm)
	{
		// True only when all five values are null; an empty string counts as present.
		return bm.getCopyrightHolder() == null && bm.getCopyrightAddress() == null &&
		       bm.getCopyrightEmail() == null && bm.getCopyrightUrl() == null && bm.getCopyrightYear() == null;  
	}
	
	/**
	 * Checks whether the copyright information matches the book's, either
	 * through the stored metadata or through the values in the fields.
	 * @param compareWith COMPARE_TO_OBJECT or COMPARE_TO_FIELDS
	 * @param bm book's metadata
	 */
	protected boolean isSameAsBook(int compareWith, BookMetadata bm)
	{
		// Any value other than COMPARE_TO_OBJECT compares the field text instead.
		if (compareWith == COMPARE_TO_OBJECT)
			return MetadataDialog.isThingyUsingBookMetadata(bm, thingyMetadata);
		else
			return pnlCopyrightHolder.isValuesSameAsBook(bm);
	}
	
	
	
	protected void copyProps()
	{			
		// All five shared values are overwritten, including empty ones.
		SecurityProperties.getInstance().setCopyrightHolderName(pnlCopyrightHolder.getHolderName());
		SecurityProperties.getInstance().setAddress(pnlCopyrightHolder.getAddress());
		SecurityProperties.getInstance().setEmail(pnlCopyrightHolder.getEmail());
		SecurityProperties.getInstance().setUrl(pnlCopyrightHolder.getURL());
		SecurityProperties.getInstance().setPublishingDate(pnlCopyrightHolder.getYear());											
				
		// After copying, paste follows the editable flag, but the two checks below can turn it off
		// again: no ownership of the thingy, or a published booklet that is a book.
		btnPasteProps.setEnabled(editable);				
		
		if (!DrmManager.hasOwnership(thingyMetadata.getThingy()))
			getBtnPasteProps().setEnabled(false); 
		
		Selnovik selnovik = thingyMetadata.getThingy().getBook();
		
		if (selnovik != null && thingyMetadata.getThingy().getBooklet().isBook() && selnovik.isPublished()) 
			getBtnPasteProps().setEnabled(false); 	
	}	
	
	protected void pasteProps()
	{
		// The joined text has length zero only when every field returns empty text; that decides
		// whether to ask before replacing.
		StringBuffer buffer = new StringBuffer(); 
		buffer.append(pnlCopyrightHolder.getHolderName()); 
		buffer.append(pnlCopyrightHolder.getAddress()); 
		buffer.append(pnlCopyrightHolder.getEmail()); 
		buffer.append(pnlCopyrightHolder.getURL()); 
		buffer.append(pnlCopyrightHolder.getYear());			
					
		
		// 0 equals JOptionPane.YES_OPTION, so when all fields are empty the stored values are
		// pasted in full without asking.
		int res = 0; 
		
		if (buffer.length() != 0)
		{
			String msg = LocaleBundle.loadText("sb.ui.metadata.SecurityPanel.ReplaceMessage");
			String title = LocaleBundle.loadText("sb.ui.metadata.SecurityPanel.Title");
			res = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		}
					
		SecurityProperties properties = SecurityProperties.getInstance();
		
		// Yes replaces every field; No, or closing the dialog, fills only the fields that are
		// empty.
		if (res == JOptionPane.YES_OPTION)
		{
			pnlCopyrightHolder.setHolderName(properties.getCopyrightHolderName());
			pnlCopyrightHolder.setAddress(properties.getAddress());
			pnlCopyrightHolder.setEmail(properties.getEmail());
			pnlCopyrightHolder.setURL(properties.getUrl());	
			pnlCopyrightHolder.setYear(properties.getPublishingDate());					
		} 
		else 
		{
			// only fill in the fields that are still empty
			if (pnlCopyrightHolder.getHolderName().length() == 0)
				pnlCopyrightHolder.setHolderName(properties.getCopyrightHolderName()); 
			
			if (pnlCopyrightHolder.getAddress().length() == 0)
				pnlCopyrightHolder.setAddress(properties.getAddress());
			
			if (pnlCopyrightHolder.getEmail().length() == 0)
				pnlCopyrightHolder.setEmail(properties.getEmail());
			
			if (pnlCopyrightHolder.getURL().length() == 0)
				pnlCopyrightHolder.setURL(properties.getUrl());
			
			if (pnlCopyrightHolder.getYear().length() == 0)
				pnlCopyrightHolder.setYear(properties.getPublishingDate());
		}									
			
		BookMetadata bm = null; 
		Selnovik selnovik = thingyMetadata.getThingy().getBook();
		if (selnovik != null)
			bm = selnovik.getBookMetadata();
		
		// Detached so that the selection below does not fire populateWithBookData or setMetadata,
		// which would overwrite the pasted values.
		removeRadioButtonListeners(); 
			
		// If the pasted values equal the book's, the book option is chosen and the fields are
		// locked.
		if (isSameAsBook(COMPARE_TO_FIELDS, bm))
		{
			rdbBook.setSelected(true);
			pnlCopyrightHolder.setEditable(false); 
		}									
		else
		{
			rdbCustom.setSelected(true); 
			pnlCopyrightHolder.setEditable(true); 
		}						
		
		// Reattached so that later clicks by the user are handled again.
		addRadioButtonListeners(); 
	}

	protected void populateWithBookData()
	{
		BookMetadata bm = null; 
		Selnovik selnovik = thingyMetadata.getThingy().getBook();
		if (selnovik != null)
			bm = selnovik.getBookMetadata();
		
		// Without book metadata the fields keep their current values.
		if (bm != null)
		{
			pnlCopyrightHolder.setHolderName(bm.getCopyrightHolder()); 
			pnlCopyrightHolder.setAddress(bm.getCopyrightAddress());
			pnlCopyrightHolder.setEmail(bm.getCopyrightEmail()); 
			pnlCopyrightHolder.setURL(bm.getCopyrightUrl()); 
			pnlCopyrightHolder.setYear(bm.getCopyrightYear());
		}		
	}
	
	protected void addRadioButtonListeners()
	{
		rdbBook.addItemListener(btnListener); 
		rdbCustom.addItemListener(btnListener); 
	}
	
	protected void removeRadioButtonListeners() 
	{
		for (int i = 0; i < rdbBook.getItemListeners().length; i++) 
			rdbBook.removeItemListener(rdbBook.getItemListeners()[i]);
		
		for (int i = 0; i < rdbCustom.getItemListeners().length; i++)
			rdbCustom.removeItemListener(rdbCustom.getItemListeners()[i]);
	}
	
	/** 
	 * gets the paste properties button 
	 */
	public JButton getBtnPasteProps() 
	{
		return btnPasteProps;
	}

	/** 
	 * gets the copy properties button 
	 */
	public JButton getBtnCopyProps() 
	{
		return btnCopyProps;
	}	
	
	public ThingyCopyrightHolderPanel getCopyrightHolder()
	{
		return pnlCopyrightHolder;
	}
	
	/**
	 * The copy button stays enabled, so values can still be copied out of a locked panel.
	 */
	protected void disableAllControls()
	{		
		rdbBook.setEnabled(false); 
		rdbCustom.setEnabled(false); 
		pnlCopyrightHolder.setEditable(false); 
		btnPasteProps.setEnabled(false);
	}	
	
	/** 
	 * Sets whether the panel is editable 
	 * @param editable Value indicating whether or not the panel is editable 
	 */
	public void setEditable(boolean editable) 
	{
		this.editable = editable; 
		
		// When the book option is selected, the holder fields stay read-only; they become editable
		// only under custom.
		if (editable)
		{
			if (rdbBook.isSelected())
			{
				rdbBook.setEnabled(true); 
				rdbCustom.setEnabled(true); 
			}
			else
			{
				rdbCustom.setEnabled(true); 
				pnlCopyrightHolder.setEditable(true);
			}
		}
		else
			disableAllControls();
	}
		
	/**
	 * Keeps the holder fields in step with the chosen option.
	 */
	private class RdbListener implements ItemListener
	{
		/** 
		 * Handles the item change events
		 * @param e 
		 */
		public void itemStateChanged(ItemEvent e) 
		{
			// Only SELECTED events act, so each switch is handled once even though the group also
			// fires DESELECTED.
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				if (e.getSource().equals(rdbBook))
				{
					pnlCopyrightHolder.setEditable(false); 
					populateWithBookData();
				}
				else 
				{
					pnlCopyrightHolder.setEditable(true);
					// Choosing custom reloads the thingy's own metadata, replacing any book values
					// that were shown.
					pnlCopyrightHolder.setMetadata(thingyMetadata);
				}
			}
		}		
	}
}

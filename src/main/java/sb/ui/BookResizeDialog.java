/*
 * A modal dialog for changing the page size of the editor's active book. A size control, an info
 * panel and a drawn preview sit side by side above OK and Cancel. The size control's layout and
 * type listeners push each new layout into the preview and the info panel through updatePreview,
 * which reads the page count from the book held in selnovik. OK hands the dialog to
 * BookResizeListener. Editing is switched on only when DrmManager allows editing the book and
 * Permissions allow book editing, and setBook swaps in another book and refills the controls from
 * its layout.
 */
package sb.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.model.Layout;
import sb.model.LayoutType;
import sb.model.Selnovik;
import sb.ui.action.BookResizeListener;
import sb.ui.action.DisposeListener;
import sb.ui.create.BookSetupInfoPanel;
import sb.ui.create.BookSizeControl;
import sb.ui.editor.Editor;
import sb.util.Platform;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Book resize dialog
 */
public class BookResizeDialog extends SDialog {

	private final Editor editor;
	private BookSizeControl pnlSizes = new BookSizeControl(true);
	private BookSetupInfoPanel pnlInfo = new BookSetupInfoPanel();
	private BookSizePreview sheetPreview = new BookSizePreview();
	private JButton btnCancel = WidgetManager.getCancelButton();
	private JButton btnOk = WidgetManager.getOkButton();
	/**
	 * The book being resized; it starts as the editor's active book and is replaced by setBook.
	 */
	private Selnovik selnovik;

	public BookResizeDialog(Editor editor) {
		super(editor, "title.BookResizeDialog", true);
		
		this.editor = editor;
		selnovik = editor.getActiveBook();
		initGUI();
		initListeners();
		// pack runs after the GUI and listeners are set up, so the window is sized from the
		// finished layout.
		pack();
		setLocationRelativeTo(editor);
		setResizable(false);
	}

	protected void initGUI() {
		/* buttons */
		alignSizes(new JComponent[] {btnCancel, btnOk});
		Container pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// On macOS Cancel comes before OK; elsewhere OK comes first, and both are right-aligned.
		if (Platform.isMac()) {
			pnlButtons.add(btnCancel);
			pnlButtons.add(btnOk);
		} else {
			pnlButtons.add(btnOk);
			pnlButtons.add(btnCancel);
		}

		/* panels */
		pnlSizes.setBorder(getTitledBorder("sb.ui.create.NewBookPanelStandard.titleSizes"));
		pnlSizes.fillSizes(isMetric(), true);
		JPanel pnlPreview = initPreview();
		// The preview is seeded from the size control's layout, without touching the info panel.
		sheetPreview.setBookLayout(pnlSizes.getBookLayout());

		/* layout panels */
		Container pnlBase = getContentPane();
		pnlBase.setLayout(new GridBagLayout());
		pnlBase.add(pnlSizes,		new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		pnlBase.add(pnlInfo,		new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		// The preview spans both rows on the right, beside the size control and the info panel.
		pnlBase.add(pnlPreview,	new GridBagConstraints(1, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		pnlBase.add(pnlButtons,	new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		setLocationRelativeTo(editor);
		getRootPane().setDefaultButton(btnOk);
		// The size controls and OK are enabled only when the book is editable under DRM and book
		// editing is permitted.
		setResizeEnabled(DrmManager.isEditable(selnovik) && Permissions.isBookEditingAllowed());
	}


	protected void initListeners() {
		btnOk.addActionListener(new BookResizeListener(editor, this, true));
		btnCancel.addActionListener(new DisposeListener(this));

		ActionListener lst = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Null layouts are skipped, since updatePreview and the preview both read the
				// layout.
				if (pnlSizes.getBookLayout() != null) {
					updatePreview(pnlSizes.getBookLayout());
				}
			}
		};
		pnlSizes.setLayoutListener(lst);

		ActionListener updateSizesListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On a type change, refills the size choices using the unit system currently shown
				// and whether the book's stored layout is STANDARD, then redraws the preview.
				pnlSizes.fillSizes(
						isMetric(),
						selnovik.getBookMetadata().getLayout().getType().equals(
								LayoutType.STANDARD));
				updatePreview(pnlSizes.getBookLayout());
			}
		};
		pnlSizes.setTypeListener(updateSizesListener);
	}

	/**
	 * Assign book to this dialog
	 *
	 * @param book The editable book
	 */
	public void setBook(Selnovik book) {
		selnovik = book;
		Layout layout = selnovik.getBookMetadata().getLayout();
		// Units come from the book's own layout here, not from the current state of the control.
		pnlSizes.fillSizes(layout.isMetric(), layout.getType().equals(LayoutType.STANDARD));
		pnlSizes.setBookLayout(book.getBookMetadata().getLayout());

		getRootPane().setDefaultButton(btnOk);
		setResizeEnabled(DrmManager.isEditable(selnovik) && Permissions.isBookEditingAllowed());
		// The dialog is packed again after refilling, since the new choices can change the panel's
		// size.
		pack();
		setLocationRelativeTo(editor);
	}

	protected void updatePreview(Layout layout) {
		sheetPreview.setBookLayout(layout);
		// The page count comes from the current book, so selnovik must be set first.
		pnlInfo.setBookLayout(layout, selnovik.getContent().getPages().size(), layout.isMetric());
		repaint();
	}

	/**
	 * Verify - is this Selnovik available for changing setup or not
	 * (Calculate invariants of book consolidated case: DRM, PRIME, DERIVATIVE,
	 * permissions)
	 * 
	 * @param selnovik
	 *            The Selnovik
	 * @return True, if changing Selnovik setup not allowed
	 */
	public boolean isBookSetupRestricted(Selnovik selnovik) {
		// With no book there is nothing to restrict.
		if (selnovik == null) {
			return false;
		}
		// Published books, and users without book-creation rights, fall to the else branch and are
		// always restricted.
		if (!selnovik.isPublished() && Permissions.isBookCreationAllowed()) {
			boolean ownerRights = DrmManager.isEditable(selnovik);
			// Example: an unpublished prime version the user cannot edit returns true; an
			// unpublished derivative returns true if the user lacks owner rights or its setup is
			// marked restricted; any other unpublished book returns false.
			if (selnovik.isPrimeVersion() && !ownerRights) {
				/* It is a prime version, edition available only for legal owner */
				return true;
			} else if (selnovik.isDerivativeVersion()) {
				/* Derivative: editing available only for the owner and if setup is not restricted */
				return !ownerRights || selnovik.isRestrictSetup();
			}
		} else {
			/* No base permissions */
			return true;
		}
		return false;
	}
	
	private JPanel initPreview() {
		JPanel pnlPreview = new JPanel(new GridBagLayout());
		// A fixed 200 by 200 preferred size keeps the preview box steady as layouts change.
		pnlPreview.setPreferredSize(new Dimension(200, 200));
		pnlPreview.setBorder(getTitledBorder("sb.ui.create.NewBookPanelStandard.titlePreview"));
		pnlPreview.add(sheetPreview, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		return pnlPreview;
	}
	
	protected void setResizeEnabled(boolean enable) {
		// The size controls and OK switch together, so a locked book cannot be submitted.
		pnlSizes.setEnabled(enable);
		btnOk.setEnabled(enable);
	}

	protected boolean isMetric() {
		return pnlSizes.isMetric();
	}

	public Layout getCurrentLayout() {
		return pnlSizes.getBookLayout();
	}
}

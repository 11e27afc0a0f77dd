/*
 * Shows an undecorated, non-modal dialog above a ShellButton that lists that button's books as
 * check-box menu items. An item is checked when the book is open and highlighted when it is the
 * button's current book. ShellButton fills it with setList, marks the current book with
 * setSelectedBook and then makes it visible. Picking an entry hides the dialog and passes the book
 * back to parentButton.bookSelected. Losing focus from the list also hides the dialog.
 */
package sb.ui.editor.shellbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.SelnovikUser;
import sb.ui.editor.BookLabel;
import sb.ui.editor.Editor;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.WidgetManager;

class ShellButtonFlyup extends SDialog {
	
	private final Editor editor;
	/**
	 * The renderer compares each row with this value, so setSelectedBook must be called before the
	 * list is shown.
	 */
	private BookMetadata curBookMetadata;
	private JList list;
	private JLabel title;
	private ShellButton parentButton;
	
	ShellButtonFlyup(Editor owner, ShellButton parent) {
		super(owner, "frm.Selnovik", false);
		editor = owner;
		parentButton = parent;
		title = WidgetManager.getTextLabel();
		init();
	}
	
	void setList(Collection<BookMetadata> bookMetadatas) {
		fillList(bookMetadatas);
		// Copies the button's text as it is at the moment of the call.
		title.setText(parentButton.getText());
	}
	
	private void init() {
		title.setHorizontalAlignment(SwingConstants.CENTER);
		list = createList();
		// Clicking anywhere outside the list takes its focus and so dismisses the dialog.
		list.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				ShellButtonFlyup.this.setVisible(false);
			}
		});
		JScrollPane bookListPane = WidgetManager.getScrollPane(list);
		bookListPane.setBorder(null);
		bookListPane.setBorder(BorderFactory.createLineBorder(Color.darkGray));	
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		// Row 0 holds the title, row 1 a separator, and row 2 the scrolling list, which takes all
		// extra space through weighty 1.0 and fill BOTH.
		pane.add(title, new GridBagConstraints(
				0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		pane.add(new Separator(0), new GridBagConstraints(
				0, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		pane.add(bookListPane, new GridBagConstraints(
				0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.darkGray));
		setContentPane(pane);
		// Swing allows setUndecorated only before the dialog becomes displayable, which is why it
		// is done during construction.
		setUndecorated(true);
		// ShellButton uses this fixed height to place the dialog directly above itself.
		setSize(200, 200);
		requestFocus();
	}
	
	public void setSelectedBook(BookMetadata book) {
		curBookMetadata = book;
	}
	
	private JList createList() {
		JList bookList = new JList();
		bookList.setCellRenderer(new BookCellRenderer());
		bookList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		bookList.setVisibleRowCount(8);
		bookList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				// Ignores selection changes while hidden, for example those caused by setListData
				// during fillList, so refilling the list never opens a book.
				if (!ShellButtonFlyup.this.isVisible())
					return;
				JList list = (JList) lse.getSource();
				BookLabel bookEntry = (BookLabel) list.getSelectedValue();
				// The dialog is hidden before the book is handed on, so opening it does not happen
				// with the flyup still showing.
				ShellButtonFlyup.this.setVisible(false);
				parentButton.bookSelected(bookEntry.getBm());
			}
		});
		return bookList;
	}
	
	private void fillList(Collection<BookMetadata> bookMetadatas) {
		List<BookLabel> data = new LinkedList<>();
		final SelnovikUser user = UserManager.getActiveUser();
		DaoManager.startTransaction();

		for (BookMetadata bm : bookMetadatas) {
			BookLabel b;
			// An open book gets its label from the editor's open Selnovik; any other book gets its
			// label from the stored metadata.
			if (editor.hasOpenBook(bm.getBookCode())) {
				b = BookLabel.create(editor.getOpenBook(bm.getBookCode()), user);
			}
			else {
				b = BookLabel.create(bm, user);
			}
			data.add(b);
		}
		
		DaoManager.commitTransaction();
		// Replaces the list model wholesale with the new labels.
		list.setListData(data.toArray());
	}
	
	private class BookCellRenderer implements ListCellRenderer {
		private final Color selBackground = UIManager.getColor("List.selectionBackground");
		private final Color selForeground = UIManager.getColor("List.selectionForeground");
		/**
		 * One item is reused for every row, so each call must set icon, text, check state and both
		 * colours to keep values from leaking between rows.
		 */
		private final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			BookLabel bookEntry = (BookLabel) value;
			menuItem.setIcon(bookEntry.getIcon());
			menuItem.setText(bookEntry.getTitle());
			menuItem.setSelected(isOpen(bookEntry.getBm().getBookCode()));
			// The highlight follows the button's current book, not the list's isSelected flag.
			if (curBookMetadata.equals(bookEntry.getBm())) {
				menuItem.setBackground(selBackground);
				menuItem.setForeground(selForeground);
			}
			else {
				menuItem.setBackground(list.getBackground());
				menuItem.setForeground(list.getForeground());
			}
			return menuItem;
		}		
	}

	boolean isOpen(String bookCode) {
		return editor.hasOpenBook(bookCode);
	}
}

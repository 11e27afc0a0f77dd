/*
 * Shows a borderless list of open books grouped under shell titles, and lets the user step through
 * them with a held-modifier shortcut. refreshMetadatas builds the rows and preselects the first
 * book. Each group is a String title row followed by its BookMetadata rows. Each press of
 * backquote with Ctrl (Command on Mac) moves the selection past header rows, and releasing the
 * modifier hides the dialog. The index field is a cursor shared by the key action, the mouse
 * listener and setSelectedBook, and each of them sets it to the row it selects. getSelectedBook
 * reads the chosen row.
 */
package sb.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import sb.model.BookMetadata;
import sb.ui.editor.BookLabel;
import sb.util.Platform;
import sb.widget.SDialog;

public class BookSwitchDialog extends SDialog 
{
	/**
	 * Holds a mix of String header rows and BookMetadata rows; the selection code in this class
	 * only ever selects the BookMetadata rows.
	 */
	private JList lstBooks = new JList ();
	/**
	 * Distinct prime (shell) metadata from the last refresh; being a HashSet, it fixes no order,
	 * so shell groups can appear in any order.
	 */
	private Set<BookMetadata> shells = new HashSet<BookMetadata>();
	/**
	 * Row of the current selection, from which moveToNextBook advances; if it drifts from the
	 * list's selection, the next press continues from the wrong row.
	 */
	private int index;
	protected JScrollPane scrollPane;
	
	public BookSwitchDialog(Frame owner)
	{
		super(owner,null,true);
		
		KeyStroke next;
		KeyStroke close;
		
		// The dialog closes when the modifier key used for switching is released
		if (Platform.isMac())
		{
			next = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE,InputEvent.META_DOWN_MASK);
			close = KeyStroke.getKeyStroke(KeyEvent.VK_META, 0, true);
		}
		else
		{
			next = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE,InputEvent.CTRL_DOWN_MASK);
			close = KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true);
		}
		
		// WHEN_IN_FOCUSED_WINDOW bindings fire wherever focus sits inside the dialog, so the list
		// need not own focus for the chord or the release to act.
		InputMap windowInputMap = this.lstBooks.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		InputMap ancestorInputMap = this.lstBooks.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		windowInputMap.put(next,"NextBook");
		windowInputMap.put(close, "Close");
		
		ancestorInputMap.put(close, "Close");
		ancestorInputMap.put(close, "Close");
		
		// A fresh map with no parent replaces the list's own, so only NextBook and Close resolve
		// to actions through the list; other bindings the list's UI installs find nothing.
		ActionMap actionMap = new ActionMap();
		
		actionMap.put("NextBook", new AbstractAction()
		{
			public void actionPerformed (ActionEvent e)
			{
				moveToNextBook();
			}
		});
		
		actionMap.put("Close", new AbstractAction()
		{
			public void actionPerformed (ActionEvent e)
			{
				setVisible(false);
			}
		});
		
		MouseSelectListener listener = new MouseSelectListener(this);
		this.lstBooks.addMouseMotionListener(listener);
		this.lstBooks.addMouseListener(listener);
		this.lstBooks.setCellRenderer(new BookRenderer());
		this.lstBooks.setActionMap(actionMap);
		// The prototype fixes each row's height from this sample text; resetting the fixed width
		// to -1 right after lets the width follow the widest real row instead.
		this.lstBooks.setPrototypeCellValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		this.lstBooks.setFixedCellWidth(-1);
		this.scrollPane = new JScrollPane(this.lstBooks);
		this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.scrollPane.setBorder(new LineBorder(UIManager.getColor("Button.darkShadow")));
		getContentPane().add(scrollPane);
		setUndecorated(true);
		setResizable(false);
	}
	
	/**
	 * Steps forward, wrapping to row 0, until it reaches a non-String row. With no BookMetadata
	 * row at all, including an empty model, it returns without changing the selection.
	 */
	private void moveToNextBook()
	{
		int size = this.lstBooks.getModel().getSize();
		int steps = 0;
		
		// Shell titles are stored as Strings and are skipped
		do
		{
			// Counting steps caps the search at one full lap, so a model with no book row ends
			// instead of looping.
			if (++steps > size)
			{
				return;
			}
			
			// Example: with rows [title, bm1, bm2], index 0 moves to 1 (bm1); from 2 it wraps to
			// 0, a header, and the loop goes on to stop at 1.
			this.index++;
			
			if (this.index > this.lstBooks.getModel().getSize()-1)
			{
				this.index = 0;
			}
		}
		while (this.lstBooks.getModel().getElementAt(this.index) instanceof String);
		
		this.lstBooks.setSelectedIndex(this.index);
		// Selecting row 1, the first book under the top header, scrolls to row 0 so that header
		// stays in view; any other row only scrolls to itself.
		this.lstBooks.ensureIndexIsVisible(this.index==1?0:this.index);
	}
	
	/**
	 * Casts the selected row; with nothing selected the result is null.
	 */
	public BookMetadata getSelectedBook()
	{
		return (BookMetadata)this.lstBooks.getSelectedValue();
	}
	
	/**
	 * Scrolls to the given book and then copies the list's reported selection into index, so the
	 * next NextBook press continues from there.
	 */
	public void setSelectedBook(BookMetadata metadata)
	{
		this.lstBooks.setSelectedValue(metadata,true);
		
		this.index = this.lstBooks.getSelectedIndex();
	}
	
	/**
	 * Rebuilds all rows: each book's prime metadata names its group, and every group is its
	 * shell's title followed by each book whose prime equals that shell. Example: bm1 (prime bm1)
	 * and bm2 (prime bm1) give [bm1's title, bm1, bm2]. Every group holds at least the book that
	 * named it, so resetting index to 0 makes the closing moveToNextBook land on row 1, the first
	 * book.
	 */
	public void refreshMetadatas(Collection<BookMetadata> books)
	{
		this.index = 0;
		this.shells.clear();
			
		for (BookMetadata bookMetadata : books)
		{
			this.shells.add(bookMetadata.getPrimeBookMetadata());
		}
		
		List displayList = new LinkedList();
		
		for (BookMetadata shell : this.shells)
		{
			List booksInShell = new LinkedList();;
			
			for (BookMetadata bookMetadata : books)
			{
				if (bookMetadata.getPrimeBookMetadata().equals(shell))
				{
					booksInShell.add(bookMetadata);
				}
			}
			
			displayList.add(shell.getTitle());
			displayList.addAll(booksInShell );
		}
		
		this.lstBooks.setListData(displayList.toArray());
		// At most 30 rows are shown; longer lists scroll.
		this.lstBooks.setVisibleRowCount((displayList.size()>30?30:displayList.size()));
		
		moveToNextBook();
	}
	
	@Override
	public void pack() 
	{
		super.pack();
		
		if (getWidth()>400)
		{
			setSize(400,getHeight());
		}
	}
	
	/**
	 * Hover moves the selection over book rows and a click picks one; header rows are ignored by
	 * both.
	 */
	private class MouseSelectListener extends MouseInputAdapter
	{
		private final BookSwitchDialog dlg;
		
		MouseSelectListener(BookSwitchDialog dlg)
		{
			this.dlg = dlg;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			JList list = (JList)e.getSource();
	        int index = list.locationToIndex(e.getPoint());
	        
	        if (index>-1 && list.getModel().getElementAt(index) instanceof BookMetadata)
	        {
	        	list.setSelectedIndex(index);
	        	
	        	this.dlg.index = index;
	        	
	        	// Hiding after a click ends the switch the same way releasing the modifier does.
	        	this.dlg.setVisible(false);
	        }			
		}
		
		@Override
		public void mouseMoved(MouseEvent e) 
		{
			JList list = (JList)e.getSource();
	        int index = list.locationToIndex(e.getPoint());
	        
	        if (index>-1 && list.getModel().getElementAt(index) instanceof BookMetadata)
	        {
	        	list.setSelectedIndex(index);
	        	
	        	// Hovering keeps index in step with the selection but leaves the dialog open.
	        	this.dlg.index = index;
	        }			
		}
	}
	
	/**
	 * Draws String rows as bold light-gray headers with a trailing colon, and book rows with
	 * BookLabel's title and icon. The super call resets text, icon, colors and font from the list
	 * for every cell, so each branch only adds its own changes.
	 */
	private static class BookRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value instanceof String)
			{
				this.setText(value + ":");
				this.setFont(this.getFont().deriveFont(Font.BOLD));
				this.setBackground(Color.LIGHT_GRAY);
			}
			else
			{
				BookMetadata bm = (BookMetadata)value;
				BookLabel bookLabel = new BookLabel(bm,bm.isPublished(),true);
				this.setText(bookLabel.getTitle());
				this.setIcon(bookLabel.getIcon());
				this.setFont(this.getFont().deriveFont(Font.PLAIN));
			}
			
			return this;
		}
		
	}
	
	
	/**
	 * Demo harness: Ctrl+Space anywhere in the frame shows the dialog filled with the two sample
	 * books.
	 */
	public static void main(String[] args) 
	{
		JFrame frame = new JFrame("test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel = new JPanel();
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,InputEvent.CTRL_DOWN_MASK);
		
		InputMap windowInputMap = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = panel.getActionMap();
		
		windowInputMap.put(ks,"SwitchBook");
		
		Collection books = createBooks();
		
		final BookSwitchDialog dlg = new BookSwitchDialog(frame);
		
		dlg.refreshMetadatas(books);
		dlg.pack();
		
		actionMap.put("SwitchBook", new AbstractAction()
		{
			public void actionPerformed (ActionEvent e)
			{
				dlg.setVisible(true);
			}
		});
		
		
		panel.setPreferredSize(new Dimension(400,400));
		panel.add(new JLabel("test"));
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Two sample books that both name bm1 as their prime, so they form a single group.
	 */
	private static Collection createBooks()
	{
		BookMetadata bm1 = new BookMetadata("bm1 - dsfdslkfjdlskf");
		bm1.setTitle("bm1 - hfkjdshfkjdhs");
		bm1.setPrimeBookMetadata(bm1);
		
		BookMetadata bm2 = new BookMetadata("bm2- dsfdslkfjldskjf");
		bm2.setTitle("bm2 - dsfjhsdkhjfgd");
		bm2.setPrimeBookMetadata(bm1);
		
		Collection books = new LinkedList();
		
		books.add(bm1);
		books.add(bm2);
		
		return books;
	}
}

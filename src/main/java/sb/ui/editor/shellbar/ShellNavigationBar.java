/*
 * Lays out a scrollable row of ShellButtons, one per shell that has open books, all in one
 * ButtonGroup so at most one is selected. The editor calls bookOpened, which finds or creates the
 * button for the book's prime metadata and selects it. It calls bookClosed, which removes that
 * button once no open book remains under it. Buttons are located by their position among the
 * container's children.
 */
package sb.ui.editor.shellbar;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ButtonGroup;

import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.widget.ScrollableContainer;

public class ShellNavigationBar extends ScrollableContainer {
	private ButtonGroup buttonGroup = new ButtonGroup();
	private final Editor editor;
	
	public ShellNavigationBar(Editor editor) {
		super();
		this.editor = editor;
	}
	
	public int getButtonIndex(BookMetadata shell) {		
		List<ShellButton> buttons = Arrays.asList(getButtons());
		ListIterator<ShellButton> it = buttons.listIterator();
		while (it.hasNext()) {
			ShellButton button = it.next();
			if (button.getShell() != null && button.getShell().equals(shell)) {
				// After next() returns the third button, nextIndex() is 3, so the index returned
				// is 2; -1 means no button has this shell.
				return it.nextIndex() - 1;
			}
		}
		return -1;
	}
	
	ShellButton getButton(BookMetadata shell) {		
		List<ShellButton> buttons = Arrays.asList(getButtons());
		ListIterator<ShellButton> it = buttons.listIterator();
		while (it.hasNext()) {
			ShellButton button = it.next();
			if (button.getShell() != null && button.getShell().equals(shell)) {
				return button;
			}
		}
		return null;
	}
	
	private ShellButton[] getButtons() {
		// Every child of the container must be a ShellButton, since the children are stored into a
		// ShellButton array.
		final List<Component> list = Arrays.asList(getContainer().getComponents());
		return list.toArray(new ShellButton[list.size()]);
	}
	
	public void bookOpened(BookMetadata bookMetadata) {
		Selnovik selnovik = editor.getOpenBook(bookMetadata.getBookCode());
		int selIndex = getButtonIndex(selnovik.getBookMetadata().getPrimeBookMetadata());	
		if (selIndex < 0) {
			// A new button is appended, so its index is the last one.
			selIndex = createShellButton(selnovik.getBookMetadata().getPrimeBookMetadata());
		}		
		ShellButton button = getButtons()[selIndex];
		// Refreshes before setSelection so the title count matches the rebuilt list.
		button.refresh();
		button.setSelection(bookMetadata);
		button.setSelected(true);
	}	
	
	public void refreshTitles() {
		for (int i = 0; i < getButtons().length; i++) {
			getButtons()[i].refreshTitle();
		}
	}
	
	public void bookClosed(BookMetadata bm) {
		int buttonIndex = getButtonIndex(bm.getPrimeBookMetadata());
		if (buttonIndex == -1) {
			return;
		}
		ShellButton button = getButtons()[buttonIndex];
		// The button stays while any book of its shell is still open; it is removed from the
		// container and the group, and its flyup is disposed.
		if (button.getOpenBookMetadatas().isEmpty()) {
			button.destroyLinks();
			getContainer().remove(buttonIndex);
			buttonGroup.remove(button);
			getContainer().revalidate();
		}
		repaint();
	}
	
	private int createShellButton(BookMetadata primeBookMetadata) {
		ShellButton btn = new ShellButton(editor, primeBookMetadata);
		buttonGroup.add(btn);
		addComponent(btn);
		return getButtons().length - 1;
	}
	
	public void recreateShellButton(BookMetadata oldShell, BookMetadata newShell) {
		ShellButton btn = getButton(oldShell);
		// Keeps the existing button and swaps its shell, which rebuilds its list; oldShell must
		// already have a button.
		btn.setShell(newShell);
	}
	
	public void actionPerformed(ActionEvent ae) {
		super.actionPerformed(ae);
		repaint();
	}
}

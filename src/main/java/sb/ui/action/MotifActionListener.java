/*
 * Handles clicks in two motif menus. In the default motif menu, the item at index i maps to
 * names[i]. The book motif menu uses the same mapping plus a final item that returns the book to
 * the default motif. Changing a motif reloads it on all four tabletop surfaces and, when a book is
 * open, recolors its page surfaces and the study guide panel. A null motif on the book's content
 * means the book follows the default.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import sb.model.Selnovik;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorMenuBar;
import sb.ui.surface.MotifDecoration;
import sb.ui.surface.Renderer;
import sb.ui.surface.TableTopSurface;

public class MotifActionListener implements ActionListener {

	private final String[] names;
	private Editor editor;
	private EditorMenuBar bar;

	public MotifActionListener(String[] names, Editor editor, EditorMenuBar bar) {
		this.names = names;
		this.editor = editor;
		this.bar = bar;
	}

	public void actionPerformed(ActionEvent e) {
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem)e.getSource();
		JMenu mnuMotif = bar.getMenuMotif();
		for(int i=0; i<mnuMotif.getItemCount(); i++) {
			// A match in the default menu changes only the default; the check marks are then
			// rebuilt so only the item named like the stored default is checked, and the book menu
			// is left alone.
			if(mnuMotif.getItem(i).equals(mi)) {
				changeDefaultMotif(names[i]);
				for(int j=0; j<names.length; j++) {
                    JMenuItem miChild = (JMenuItem) mnuMotif.getItem(j);
                    miChild.setSelected(false);
                    if(names[j].equals(MotifDecoration.getDefaultMotifName())) {
                         miChild.setSelected(true);
                    }
				}
				return;
			}
		}
		JMenu mnuBookMotif = bar.getMenuBookMotif(); 
		// Unchecking the first names.length items before checking the clicked one leaves a single
		// named book motif selected.
		for(int j=0; j<names.length; j++) {
            ((JMenuItem) mnuBookMotif.getItem(j)).setSelected(false);
		}
		for(int i=0; i<names.length; i++) {
			JMenuItem miChild = (JMenuItem)mnuBookMotif.getItem(i);
			if(miChild.equals(mi)) {
				changeMotif(names[i], true);
				miChild.setSelected(true);
				break;
			}
		}
		// The last book menu item is unchecked on every book-menu click and rechecked only when it
		// is the clicked item; choosing it clears the book's motif so the book falls back to the
		// default.
		JMenuItem miChild = (JMenuItem)mnuBookMotif.getItem(mnuBookMotif.getItemCount()-1);
        miChild.setSelected(false);
		if(miChild.equals(mi)) {
            miChild.setSelected(true);
			Selnovik activeSelnovik = editor.getActiveBook();
			if(activeSelnovik != null) {
				activeSelnovik.getContent().setMotif(null);
			}
			changeMotif(MotifDecoration.getDefaultMotifName(), false);
		}
	}

	protected void changeDefaultMotif(String newMotifName) {
		MotifDecoration.setDefaultMotifName(newMotifName);
		Selnovik activeSelnovik = editor.getActiveBook();
		if(activeSelnovik != null) {
			// A book with its own motif keeps it, so the surfaces are reloaded only when the book
			// follows the default.
			if(activeSelnovik.getContent().getMotif() == null) {
				changeMotif(newMotifName, false);
			}
		}
	}

	protected void changeMotif(String newMotifName, boolean changeBook) {
		TableTopSurface tableTopSurface = editor.getSurfaceManager().getBookTableTopSurface();
		tableTopSurface.reloadAndRepaintMotif(newMotifName);
		TableTopSurface tableTopSurfaceSG = editor.getSurfaceManager().getSgTableTopSurface();
		tableTopSurfaceSG.reloadAndRepaintMotif(newMotifName);
		TableTopSurface tableTopSurfaceFS = editor.getSurfaceManager().getBookTableTopSurfaceFS();
		tableTopSurfaceFS.reloadAndRepaintMotif(newMotifName);
		TableTopSurface tableTopSurfaceSGFS = editor.getSurfaceManager().getSgTableTopSurfaceFS();
		tableTopSurfaceSGFS.reloadAndRepaintMotif(newMotifName);
		Selnovik activeSelnovik = editor.getActiveBook();
		if(activeSelnovik != null) {
			// With changeBook false the book's stored motif stays as it is, which is how the
			// default is shown without being saved on the book.
			if(changeBook) {
				activeSelnovik.getContent().setMotif(newMotifName);
			}
			updateMotif(activeSelnovik);
			tableTopSurface.repaint();
			tableTopSurfaceSG.repaint();
			editor.getStudyGuidePanel().reloadMotif();
		}
	}

	private void updateMotif(Selnovik selnovik) {
		BookletState bookletState = editor.getContentState(selnovik);
		Color westColor = Renderer.getPageColor(bookletState.getWestPage());
        Color eastColor = Renderer.getPageColor(bookletState.getEastPage());
        // For the entire cover both page surfaces take the book's motif color, or the default
        // motif's color when that lookup returns null; otherwise each surface takes its own page's
        // color.
        if(editor.isEntireCover()) {
			Color color = MotifDecoration.getMotifColor(selnovik.getMotifName());
			if(color == null) {
				color = MotifDecoration.getMotifColor(MotifDecoration.getDefaultMotifName());
			}
			editor.getSurfaceManager().getWestBookPageSurface().setBackground(color);
			editor.getSurfaceManager().getEastBookPageSurface().setBackground(color);
		} else {
			editor.getSurfaceManager().getWestBookPageSurface().setBackground(westColor);
			editor.getSurfaceManager().getEastBookPageSurface().setBackground(eastColor);
		}
		bookletState = editor.getStudyGuideState(selnovik);
		// Study guide surfaces are recolored only when the book has a study guide state.
		if(bookletState != null) {
            westColor = Renderer.getPageColor(bookletState.getWestPage());
            editor.getSurfaceManager().getWestSGPageSurface().setBackground(westColor);
            eastColor = Renderer.getPageColor(bookletState.getEastPage());
            editor.getSurfaceManager().getEastSGPageSurface().setBackground(eastColor);
		}
	}

}

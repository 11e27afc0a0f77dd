/*
 * Pastes clipboard content onto the editor's current paste surface. paste() checks permissions,
 * any copy still in progress and the book's DRM state, then takes one of three routes: the focused
 * outline tree's own Swing paste action, processInternalContent for the application's own
 * clipboard entries, or processExternalContent for files, text or images on the system clipboard.
 * Internal items are cloned and placed by fillLocations, then shiftLocationForMultiPaste, then
 * checkForOffSurface, and their edits are gathered in deeds for undo. pasteSurface, set through
 * setPasteSurface, and incrementMap hold state between pastes, so that repeated pastes onto one
 * page cascade by a quarter inch each.
 */
package sb.ui.cutpaste;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.biz.BizException;
import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.datatransfer.CancelDnDOperation;
import sb.datatransfer.ComponentsDnDFactory;
import sb.datatransfer.SBClipboard;
import sb.datatransfer.SBDataFlavor;
import sb.datatransfer.Util;
import sb.datatransfer.transferable.MultiTransferable;
import sb.datatransfer.transferable.TextboxTransferable;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.CompFactory;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.ThingyComponent;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.MimeType;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyMetadata;
import sb.ui.Ruler;
import sb.ui.UIException;
import sb.ui.editor.ActionsManager;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.patternview.PatternViewSurface;
import sb.ui.print.PrintableTextbox;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.AddDeleteIdeaEdit;
import sb.util.IdGen;
import sb.util.SEditorPane;
import sb.util.bundle.LocaleBundle;
import sb.util.comparator.ZOrderComparator;

public class PasteHandler
{
	protected Editor editor;

	/**
	 * Surface that receives pasted items; set by setPasteSurface, and replaced by the paste
	 * methods when it is null or when no book is active.
	 */
	protected Surface pasteSurface;

	/**
	 * True for a paste started from a popup menu: such a paste never goes into the active textbox
	 * and skips the cascade shift on table-top surfaces; resetLocations clears it.
	 */
	protected boolean fromPopup;

	/**
	 * A quarter inch converted to pixels by Ruler; added to a page's offset on each repeated paste
	 * and between successive pasted files.
	 */
	protected static final int increment = Ruler.inchToPixel(1.0f / 4.0f);

	/**
	 * Cumulative paste offset per page; a page with no entry starts at 0 on its next paste (see
	 * calculateOffsetIncrement).
	 */
	protected Map<Page, Integer> incrementMap = new HashMap<Page, Integer>();

	/**
	 * Runnable started on its own thread after an internal paste that carried text items.
	 */
	private PasteTextItemWatchDog watchDog;

	/**
	 * Undo edits gathered during one internal paste and handed to the undo manager as a group;
	 * cleared at the start of each internal paste.
	 */
	protected List<UndoableEdit> deeds = new ArrayList<UndoableEdit>(0);

	public PasteHandler(Editor editor)
	{
		this.editor = editor;
		watchDog = new PasteTextItemWatchDog(editor.getEditorTabPane());
	}

	public Surface getPasteSurface()
	{
		return pasteSurface;
	}

	public void setPasteSurface(Surface s)
	{
		// The old paste point must be read before pasteSurface is replaced, so the two points can
		// be compared below.
		Point oldPoint = pasteSurface == null ? null : pasteSurface.getPastePoint();
		Integer inc = incrementMap.get(s.getPage());
		// Clears every page's offset and fromPopup, so only the new surface's page can keep its
		// offset.
		resetLocations();
		pasteSurface = s;

		if (inc != null)
		{
			// The offset is kept only when the paste point has not moved (or either point is
			// null), so repeated pastes at one spot keep cascading, while a new click point
			// restarts at offset 0.
			if (oldPoint == null || pasteSurface.getPastePoint() == null
			            || pasteSurface.getPastePoint().equals(oldPoint))
			{
				incrementMap.put(s.getPage(), inc);
			}
		}
		ActionsManager aManager = editor.getActionManager();
		// Paste is enabled only with something on the application clipboard, and never on a
		// pattern view or a restricted surface.
		if (SBClipboard.getInstance().isEmpty())
		{
			aManager.getPaste().setEnabled(false);
		} else
		{
			aManager.getPaste().setEnabled(!(pasteSurface instanceof PatternViewSurface) && !s.isRestricted());
		}

	}

	public void paste()
	{
		// Does nothing unless both book editing and object creation are permitted.
		if (!Permissions.isBookEditingAllowed() || !Permissions.isObjectCreationAllowed())
		{
			return;
		}
		if (CutCopyHandler.isInProgress())
		{
			String message = LocaleBundle.loadText("action.PasteAction.CopyInProgress");
			String title = LocaleBundle.loadText("mit.Editor.Edit.Paste");
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);

			return;
		}

		boolean treeselection = false;

		Selnovik selnovik = editor.getActiveBook();

		// DRM is checked only off the table-top, since table-top pastes are not tied to the book's
		// edit rights.
		if (!(pasteSurface instanceof TableTopSurface) && selnovik != null && !DrmManager.isEditable(selnovik))
		{
			return;
		}

		OutlineEditorTree bookTree = editor.getOutlineEditorTree(true);
		OutlineEditorTree sgTree = editor.getOutlineEditorTree(false);
		Object focusObject = SwingSurface.getFocusObject();
		// Focus on either outline tree sends the paste to that tree instead of to a surface.
		if (focusObject != null && (focusObject.equals(bookTree) || focusObject.equals(sgTree)))
		{
			treeselection = true;
		}

		// Edit actions stay disabled and the wait cursor on until the paste ends; they are
		// restored below even when the process methods throw.
		editor.getSurfaceManager().setNeedWaitCursor(true);
		editor.getEditorStateManager().disableEditActions();
		try
		{

		// The tree route enables DnD on the outline transfer handler, then fires the tree's own
		// action-map paste action, found by the name of TransferHandler's paste action.
		if (treeselection)
		{
			editor.getTransferManager().getOutlineEditorTransferHandler().setDnDEnabled(true);
			JTree outlineTree = (JTree) focusObject;

			Object pasteKey = TransferHandler.getPasteAction().getValue(Action.NAME);
			Action pasteAction = outlineTree.getActionMap().get(pasteKey);
			if (pasteAction != null)
			{
				pasteAction.actionPerformed(new ActionEvent(outlineTree, 0, pasteKey.toString()));
			}
		} else
		{
			// Content this application placed on the clipboard is rebuilt from its page items;
			// anything else is read from the system clipboard.
			if (SBClipboard.getInstance().isOwner())
			{
				processInternalContent();
			} else
			{
				processExternalContent();
			}
		}

		// A surface that does not record undo gets the active undo manager's cache cleared, so
		// edits produced by this paste are not left pending.
		if (!pasteSurface.isUndoable())
		{
			BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
			if (manager != null)
			{
				manager.clearCache();
			}
		}

		} finally
		{
			editor.getEditorStateManager().enableEditActions();
			editor.getSurfaceManager().setNeedWaitCursor(false);
		}
		editor.getSelectionProcessor().configureImageEditor();
	}

	/**
	 * Reads the system clipboard and creates components from its files, text or image. When no
	 * surface is set, it falls back to the table-top (no book) or the west book page, else the
	 * east one, placed at the page margins. Every created component is selected at the end.
	 */
	protected void processExternalContent()
	{
		Clipboard systemclipboard = SBClipboard.getInstance().getSystemClipboard();
		Transferable t = null;

		try
		{
			// The clipboard can throw IllegalStateException while another application holds it;
			// the user is warned and the paste is dropped.
			t = systemclipboard.getContents(null);
		} catch (IllegalStateException e)
		{
			Logger.getLogger(getClass()).debug("", e);
			String message = LocaleBundle.getText("sb.ui.cutpaste.PasteHandler.ClipboardUnavailable");
			String title = LocaleBundle.getText(Editor.getEditorId());
			JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
			return;
		}

		printDataFlavors(t);

		if (t != null)
		{
			Selnovik selnovik = editor.getActiveBook();

			if (pasteSurface == null)
			{
				if (selnovik == null)
				{
					pasteSurface = editor.getSurfaceManager().getBookTableTopSurface();
				} else
				{
					pasteSurface = editor.getSurfaceManager().getWestBookPageSurface();
					if (pasteSurface == null || pasteSurface.getPage() == null)
					{
						pasteSurface = editor.getSurfaceManager().getEastBookPageSurface();
					}
					// default paste point derived from the page margins
					Insets margins = ComponentsDnDFactory.getPageMargins(pasteSurface.getPage());
					// Margins are scaled by the zoom and rounded to pixels, so the default point
					// follows the page as drawn.
					float zoom = (float) pasteSurface.getZoomFactor();
					pasteSurface.setPastePoint(new Point(Math.round(margins.right * zoom), Math.round(margins.top * zoom)));
				}
			}

			// Bumps this page's offset first: the first paste gets 0, the second increment, the
			// third 2 × increment, and so on.
			calculateOffsetIncrement(pasteSurface.getPage());
			int pasteIncrement = getOffsetForPage(pasteSurface.getPage());

			Point pastePoint = pasteSurface.getPastePoint();
			if (pastePoint == null)
			{
				pastePoint = new Point();
			}
			// Both axes move by the same offset, so successive pastes step diagonally down and
			// right.
			pastePoint.translate(pasteIncrement, pasteIncrement);

			Collection<PageItemComponent> newSelection = new ArrayList<PageItemComponent>();

			boolean notInPatternView = !(pasteSurface instanceof PatternViewSurface);

			if (Util.isFilesInContent(t) && notInPatternView)
			{
				editor.getSelectionModel().deselectAll();

				try
				{
					List<File> files = Util.convertToFiles(t);
					// A copy, so each file can step by increment from the base point; only a file
					// that yields a component moves the next one.
					Point p = (Point) pastePoint.clone();
					for (File path : files)
					{
						AbstractPageItemComponent comp = null;

						// Types are tried in order: text, OGG (audio or video, so the user is
						// asked), other video, audio, image; anything else shows an error and is
						// skipped.
						if (Util.isSupportedTextFile(path))
						{
							comp = editor.getComponentsFactory().createTextBox(path, pasteSurface, p, true);
						} else if (MimeType.OGG.isTypeOf(path))
						{
							String message = LocaleBundle.getText("sb.datatransfer.SurfaceTransferHandler.AudioOrVideo");
							Object[] options = { LocaleBundle.getText("lbl.InteractiveCompName.Audio"),
							            LocaleBundle.getText("lbl.InteractiveCompName.Video"),
							            LocaleBundle.getText("btn.Default.Cancel") };

							int audio = JOptionPane.showOptionDialog(editor, message, editor.getTitle(), JOptionPane.DEFAULT_OPTION,
							            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
							// Option 2 (Cancel) abandons the remaining files and the selection
							// step; closing the dialog returns -1, which leaves comp null and
							// skips only this file.
							if (audio == 0)
							{
								comp = editor.getComponentsFactory().createAudioBox(path, pasteSurface, p);
							} else if (audio == 1)
							{
								comp = editor.getComponentsFactory().createVideoBox(path, pasteSurface, p);
							} else if (audio == 2)
							{
								return;
							}
						} else if (MimeType.isSupportedVideo(path))
						{
							comp = editor.getComponentsFactory().createVideoBox(path, pasteSurface, p);
						} else if (MimeType.isSupportedAudio(path))
						{
							comp = editor.getComponentsFactory().createAudioBox(path, pasteSurface, p);
						} else if (Util.isSupportedImageFile(path))
						{
							comp = editor.getComponentsFactory().createImageBox(path, pasteSurface, p);
						} else
						{
							String message = LocaleBundle.loadText("action.PasteAction.WrongFormat");
							String title = LocaleBundle.loadText("action.PasteAction.Error");
							JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
						}

						if (comp != null)
						{
							PageItem pageItem = comp.getPageItem();
							// An item with no booklet is persisted in its own transaction,
							// together with the page it lands on.
							if (pageItem.getBooklet() == null)
							{
								DaoManager.startTransaction();
								DaoManager.getPageItemDao().makePersistent(pageItem);
								Page page = editor.getPagesHandler().getPageFor(pageItem);
								DaoManager.getPageDao().makePersistent(page);
								DaoManager.commitTransaction();
							}
							newSelection.add(comp);
							p.translate(increment, increment);
						}
					}
				} catch (Exception e)
				{
					// Any failure in the file loop, including one from persistence, is rethrown as
					// a BizException.
					throw new BizException("Unable to load content from clipboard", e);
				}
			} else
			{
				Textbox textbox = editor.getActiveTextbox();
				// A popup paste never goes into the active textbox.
				boolean pasteInTextbox = (textbox != null && !fromPopup);

				boolean textInClipboard = t.isDataFlavorSupported(DataFlavor.stringFlavor);
				boolean imageInClipboard = t.isDataFlavorSupported(DataFlavor.imageFlavor)
				            || t.isDataFlavorSupported(SBDataFlavor.ximageFlavor);

				// With both text and image available outside a textbox, the user picks one: YES
				// keeps text, NO keeps the image, and Cancel or closing the dialog ends the paste.
				if (textInClipboard && imageInClipboard && !pasteInTextbox)
				{
					String title = LocaleBundle.getText(Editor.getEditorId());
					String message = LocaleBundle.getText("sb.ui.cutpaste.PasteHandler.MixedContent");
					String[] options = new String[] { LocaleBundle.getText("sb.ui.cutpaste.PasteHandler.PasteText"),
					            LocaleBundle.getText("sb.ui.cutpaste.PasteHandler.PasteImage"),
					            LocaleBundle.getText("btn.Default.Cancel") };

					int result = JOptionPane.showOptionDialog(editor, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
					            JOptionPane.QUESTION_MESSAGE, null, options, null);

					if (result == JOptionPane.YES_OPTION)
					{
						imageInClipboard = false;
					} else if (result == JOptionPane.NO_OPTION)
					{
						textInClipboard = false;
					} else
					{
						return;
					}
				}

				if (textInClipboard)
				{
					if (pasteInTextbox)
					{
						// Text pasted into a textbox goes through the text pane's own paste action
						// and is then written back to its thingy.
						Action pasteAction = textbox.getTextPane().getActionMap().get(DefaultEditorKit.pasteAction);
						pasteAction.actionPerformed(new ActionEvent(textbox.getTextPane(), 0, ""));
						textbox.saveTextToThingy();

						if (selnovik != null)
						{
							// Text items are refreshed for the book part matching the surface
							// type, then the weblink and keyword panes are redrawn.
							if (textbox.hasTextItems())
							{
								if (pasteSurface instanceof BookletPageSurface)
								{
									selnovik.getTextItemHandler().updateContentTextItems(false);
								} else if (pasteSurface instanceof StudyGuideSurface)
								{
									selnovik.getTextItemHandler().updateStudyguideTextItems(false);
								}
								editor.getEditorTabPane().getWeblinkPane().showWeblinks();
								editor.getEditorTabPane().getKeywordPane().showKeywords();
								editor.getEditorTabPane().repaint();
							}
						}
						editor.getTextEditsManager().acceptChanges();
						if (editor.getEditorUndoManager().getActiveManager() != null)
						{
							editor.getEditorUndoManager().getActiveManager().clearCache();
						}

					} else if (notInPatternView)
					{
						editor.getSelectionModel().deselectAll();
						// createTextBoxFromPasted may return null on a flavor or IO error; the
						// selection loop below skips null entries.
						newSelection.add(createTextBoxFromPasted(selnovik, t));
					}
				} else if (imageInClipboard && notInPatternView)
				{
					editor.getSelectionModel().deselectAll();

					try
					{
						BufferedImage image = Util.getImageFromTransferable(editor, t);
						AbstractPageItemComponent comp = editor.getComponentsFactory().createImageBox(image, pasteSurface, pastePoint);
						newSelection.add(comp);

					} catch (CancelDnDOperation e)
					{
						// A cancelled image load is only logged, so nothing is created or
						// selected.
						Logger.getLogger(getClass()).debug(e.getMessage());
					} catch (IOException e)
					{
						throw new UIException("Unable to load image from file", e);
					}
				}
			}

			if (newSelection.size() > 0)
			{
				editor.getSurfaceManager().setInteractionEnabled(true);
				// Selection events are off while the new components are selected; among several
				// textboxes, the last one ends with focus.
				editor.getSelectionModel().setDisableEvents(true);
				editor.getSelectionModel().deselectAll();
				for (PageItemComponent comp : newSelection)
				{
					if (comp != null)
					{
						editor.getSelectionModel().select(comp);
						if (comp instanceof Textbox)
						{
							((Textbox) comp).getTextPane().requestFocus();
						}
					}
				}
				editor.getSelectionModel().setDisableEvents(false);
			}
		}
	}

	/**
	 * Logs, at debug level, each data flavor the clipboard content offers; null content is
	 * ignored.
	 */
	private void printDataFlavors(Transferable t)
	{
		if (t == null)
		{
			return;
		}
		for (DataFlavor flavor : t.getTransferDataFlavors())
		{
			Logger.getLogger(getClass()).debug(flavor);
		}
	}

	/**
	 * Rebuilds the application clipboard's page items on the paste surface. Positions are computed
	 * before any component exists; each thingy or idea is cloned into a new component, added
	 * through an edit, and the edits are passed to the undo manager as one group.
	 */
	protected void processInternalContent()
	{
		List contents = SBClipboard.getInstance().getContents();
		if (contents == null || contents.isEmpty())
		{
			return;
		}

		// Pattern views never accept internal pastes.
		if (pasteSurface instanceof PatternViewSurface)
		{
			return;
		}

		Selnovik selnovik = editor.getActiveBook();

		// Without an active book the paste goes to the table-top, the full-screen one when the
		// editor is full screen.
		if (selnovik == null)
		{
			if (editor.isFullScreen())
			{
				pasteSurface = editor.getSurfaceManager().getBookTableTopSurfaceFS();
			} else
			{
				pasteSurface = editor.getSurfaceManager().getBookTableTopSurface();
			}
		}

		final float zoom = (float) pasteSurface.getZoomFactor();
		List<PageItem> pasteCOs = Util.getPageItems(contents);

		// Order matters: locations are first computed, then cascaded, then pulled back inside the
		// surface, so a shifted item cannot end up off the surface.
		Map<PageItem, Point> locationMap = fillLocations(editor, pasteCOs, pasteSurface.getPastePoint(), zoom);
		// offset in case of multiple pasting from menu, not from DnD/buffer
		// shift in case off-DnD copy-paste to outside of master-surface
		shiftLocationForMultiPaste(locationMap, pasteSurface, fromPopup);
		checkForOffSurface(locationMap, pasteSurface);

		// fillLocations re-sorted the list by position; creation order here is by reversed
		// z-order.
		Collections.sort(pasteCOs, Collections.reverseOrder(ZOrderComparator.getPageItemSorder()));

		deeds.clear();

		// Outline editor listeners are detached while components are added and restored after the
		// loop.
		editor.getEditorTabPane().removeOEListeners();

		boolean ideaInserted = false;
		boolean needRefreshTextItems = false;

		List<PageItem> newComps = new ArrayList<PageItem>(pasteCOs.size());

		for (PageItem pageItem : pasteCOs)
		{
			Transferable transferable = findTransferableForCo(pageItem);
			Point pt = locationMap.get(pageItem);

			if (pageItem instanceof Thingy)
			{
				ThingyComponent sic = getThingyComponent((Thingy) pageItem, selnovik);

				newComps.add(sic.getPageItem());

				// Each component type gets the surface zoom; on the table-top, text-item markup is
				// stripped from textboxes and group boxes.
				if (sic instanceof Textbox)
				{
					((Textbox) sic).getTextPane().setZoom(zoom);
					if (pasteSurface instanceof TableTopSurface)
					{
						Util.deleteTextItemsMarkup((Textbox) sic, null);
					}
				} else if (sic instanceof PrintableTextbox)
				{
					((SEditorPane) sic).setZoom(zoom);
				} else if (sic instanceof GroupBox)
				{
					((GroupBox) sic).setZoom(zoom);
					if (pasteSurface instanceof TableTopSurface)
					{
						Util.deleteTextItemsMarkup((GroupBox) sic);
					}
				}

				Thingy thingy = (Thingy) sic.getPageItem();
				// The clone's z is reset to 0 before it is added.
				thingy.setZ(0);

				if (!(pasteSurface instanceof TableTopSurface) && (sic instanceof Textbox || sic instanceof GroupBox))
				{
					addTextItemsFromPasted(selnovik, transferable);
				}

				AddDeleteComponentEdit edit = new AddDeleteComponentEdit(editor, pasteSurface, sic, pt, 5);
				edit.addComponent(false);

				// Only surfaces that record undo keep the edit.
				if (pasteSurface.isUndoable())
				{
					deeds.add(edit);
				}

				if (!(pasteSurface instanceof TableTopSurface) && transferable.isDataFlavorSupported(SBDataFlavor.textItemsFlavor))
				{
					needRefreshTextItems = true;
				}
			} else if (pageItem instanceof Idea && !(pasteSurface instanceof TableTopSurface))
			{
				Page page = pasteSurface.getPage();
				if (page != null && page.getPageType().isContentTypePage())
				{
					IdeaComponent sic = getIdeaComponent((Idea) pageItem, page, Ruler.pixelToInch(pt.y) / zoom);

					newComps.add(sic.getPageItem());

					AddDeleteComponentEdit edit = new AddDeleteIdeaEdit(editor, pasteSurface, sic, pt, 5);

					edit.addComponent(false);

					// If adding the idea left edits in the undo manager's cache, those cached
					// edits are recorded instead of this edit, and the cache is then cleared.
					if (editor.getEditorUndoManager().getActiveManager().getCache().isEmpty())
					{
						deeds.add(edit);
					} else
					{
						deeds.addAll(editor.getEditorUndoManager().getActiveManager().getCache());
						editor.getEditorUndoManager().getActiveManager().clearCache();
					}

					ideaInserted = true;
				}
			}
		}

		editor.getEditorTabPane().restoreOEListeners();

		if (needRefreshTextItems)
		{
			watchDog.setBook(selnovik);

			// After an idea insert the watchdog gets no page; otherwise it gets the paste
			// surface's page.
			if (ideaInserted)
				watchDog.setPage(null);
			else
				watchDog.setPage(pasteSurface.getPage());

			new Thread(watchDog, "TextItemsWatchDog").start();
		}

		// The grouped edits reach the undo manager only for undoable surfaces with an active book.
		if (pasteSurface.isUndoable() && selnovik != null)
		{
			editor.getEditorUndoManager().handleUndo(deeds, 5);
		}

		handleSelection(newComps);
	}

	/**
	 * Selects each new item on its own page with selection events suppressed. Text thingies get
	 * their pane laid out and page number processed, and take focus only when they are the sole
	 * new item; group boxes refresh page numbers and member bounds. The surface is then
	 * revalidated and repainted, and paste is re-enabled.
	 */
	protected void handleSelection(List<PageItem> newComps)
	{
		editor.getSurfaceManager().setInteractionEnabled(true);
		editor.getSelectionModel().setDisableEvents(true);
		editor.getSelectionModel().deselectAll();

		for (int i = 0; i < newComps.size(); i++)
		{
			PageItem pageItem = newComps.get(i);

			Page page = editor.getPagesHandler().getPageFor(pageItem);

			editor.getSelectionModel().select(pageItem, page);
			if (pageItem instanceof TextThingy)
			{
				Textbox textBox = (Textbox) editor.getSurfaceManager().getRenderedComponent(pageItem);
				textBox.layoutTextpane();
				textBox.processPageNumber();

				if (newComps.size() == 1)
				{
					textBox.requestFocus();
				}
			} else if (pageItem instanceof GroupThingy)
			{
				GroupBox groupBox = (GroupBox) editor.getSurfaceManager().getRenderedComponent(pageItem);
				groupBox.processPageNumber();
				groupBox.refreshMembersBounds();
			}
		}

		editor.getSelectionModel().setDisableEvents(false);

		((JComponent) pasteSurface).revalidate();
		((Component) pasteSurface).repaint();
		editor.getActionManager().getPaste().setEnabled(true);
	}

	/**
	 * Clones a thingy for pasting. The clone becomes its own prime item when there is no book, or
	 * when the book's findPrimeCode is true for the original. A text thingy is rebuilt as a fresh
	 * TextThingy with a new id, whose properties, metadata copy and text are copied one by one,
	 * with caret and input attributes restored from its clipboard entry.
	 */
	protected ThingyComponent getThingyComponent(Thingy thingy, Selnovik selnovik)
	{
		Thingy thingyClone = thingy.getClone();

		if (DrmManager.isEditable(thingy))
		{
			thingyClone.setOwner(UserManager.getActiveUser());
		}

		boolean copy = (selnovik == null || selnovik.findPrimeCode(thingy));

		if (copy)
		{
			thingyClone.setPrimePageItemCode(thingyClone.getPageItemCode());
		}

		thingyClone.setUsagePermission(thingy.getUsagePermission());
		thingyClone.setThingyRepeatPattern(null);

		ThingyComponent sic;
		if (thingyClone instanceof TextThingy)
		{
			// Text is read from the original, since the clone is replaced just below.
			String content = ((TextThingy) thingy).getDataAsString();

			// The new TextThingy drops the owner and prime code set on the earlier clone, so both
			// are set again below.
			thingyClone = new TextThingy(IdGen.thingy());
			thingyClone.setName(LocaleBundle.getText("lbl.InteractiveCompName.TextBox"));

			if (copy)
			{
				thingyClone.setPrimePageItemCode(thingyClone.getPageItemCode());
			} else
			{
				thingyClone.setPrimePageItemCode(thingy.getPrimePageItemCode());
			}

			if (selnovik != null)
			{
				thingyClone.copySecurityProperties(selnovik);
			}

			thingyClone.setZ(thingy.getZ());
			thingyClone.setWidth(thingy.getWidth());
			thingyClone.setHeight(thingy.getHeight());
			thingyClone.setLineStyle(thingy.getLineStyle());
			thingyClone.setForegroundColor(thingy.getForegroundColor());
			thingyClone.setBackgroundColor(thingy.getBackgroundColor());
			thingyClone.setDescription(thingy.getDescription());
			thingyClone.setNotes(thingy.getNotes());

			thingyClone.setUsagePermission(thingy.getUsagePermission());
			thingyClone.setOwner(UserManager.getActiveUser());

			final ThingyMetadata tmCopy = thingy.getThingyMetadata().createCopy(thingyClone);
			thingyClone.setThingyMetadata(tmCopy);

			final Textbox textBox = CompFactory.getTextBox((TextThingy) thingyClone, true);
			textBox.setText(content);

			// An empty document gets the default font attributes.
			if (textBox.getTextPane().getDocument().getLength() == 0)
			{
				textBox.specifyDefaultFontAtributes();
			}

			TextboxTransferable transferable = (TextboxTransferable) findTransferableForCo(thingy);
			if (transferable != null)
			{
				try
				{
					// The stored caret position may fall outside the new text; the
					// IllegalArgumentException is ignored and the caret stays where it is.
					textBox.setCaretPosition(transferable.getCaretPosition());
				} catch (IllegalArgumentException e)
				{ // stored caret position may lie outside the new text
				}
				if (transferable.getInputAttrs() != null)
				{
					((StyledEditorKit) textBox.getEditorKit()).getInputAttributes().addAttributes(transferable.getInputAttrs());
				}
			}

			textBox.saveTextToThingy();
			sic = textBox;
		} else
		{
			sic = (ThingyComponent) CompFactory.getComponentByPageItem(thingyClone);
		}

		return sic;
	}

	/**
	 * Clones an idea, makes it its own prime item when the page has no book or the book's
	 * findPrimeCode is true, unanchors it at the given y in inches, adds it to the page and
	 * returns its component.
	 */
	protected static IdeaComponent getIdeaComponent(Idea idea, Page page, float y)
	{
		Idea ideaClone = idea.getClone();

		boolean copy = (page.getBook() == null || page.getBook().findPrimeCode(idea));

		if (copy)
		{
			ideaClone.setPrimePageItemCode(ideaClone.getPageItemCode());
		}

		ideaClone.setAnchored(false);
		ideaClone.setY(y);

		page.addIdea(ideaClone);

		return (IdeaComponent) CompFactory.getComponentByPageItem(ideaClone);
	}

	/**
	 * Builds a new textbox from pasted text, taking SBML first, then RTF converted to SBML, then
	 * plain text; with none of these the content stays empty. Text items are added first, and the
	 * caret is placed at the end. Flavor or IO errors are logged, and null is returned.
	 */
	protected Textbox createTextBoxFromPasted(Selnovik selnovik, Transferable t)
	{
		Textbox tb = null;
		try
		{
			String content = "";
			if (t.isDataFlavorSupported(SBDataFlavor.sbmlFlavor))
			{
				content = (String) t.getTransferData(SBDataFlavor.sbmlFlavor);
			} else if (t.isDataFlavorSupported(SBDataFlavor.rtfFlavor))
			{
				content = Util.getSBMLForRTFContent(editor, t);
			} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				content = (String) t.getTransferData(DataFlavor.stringFlavor);
			}

			addTextItemsFromPasted(selnovik, t);

			tb = editor.getComponentsFactory().createTextBox(content, pasteSurface, pasteSurface.getPage(), pasteSurface.getPastePoint(),
			            true, true);

			tb.setCaretPosition(tb.getTextPane().getDocument().getLength());

			if (!pasteSurface.isUndoable())
			{
				if (editor.getEditorUndoManager().getActiveManager() != null)
				{
					editor.getEditorUndoManager().getActiveManager().clearCache();
				}
			}
		} catch (UnsupportedFlavorException e)
		{
			Logger.getLogger(getClass()).debug("", e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).debug("", e);
		}

		return tb;
	}

	protected void addTextItemsFromPasted(Selnovik selnovik, Transferable transferable)
	{
		// Nothing is added without a book or on the table-top.
		if (selnovik == null || getPasteSurface() instanceof TableTopSurface)
		{
			return;
		}

		if (transferable != null && transferable.isDataFlavorSupported(SBDataFlavor.textItemsFlavor))
		{
			Collection<TextItem> textItems = Util.getTextItemsFromTransferable(transferable);
			selnovik.addTextItems(textItems);
		}
	}

	/**
	 * Finds the clipboard entry whose page item equals target, looking inside each
	 * MultiTransferable's nested entries too. A match inside a multi-entry ends only that inner
	 * scan, so a later matching entry replaces it. A read error stops the search and returns what
	 * was found so far, possibly null.
	 */
	protected static Transferable findTransferableForCo(Object target)
	{
		Transferable result = null;

		try
		{
			for (Transferable transferable : SBClipboard.getInstance().getContents())
			{
				if (transferable instanceof MultiTransferable)
				{
					Iterable transferables = (Iterable) transferable.getTransferData(SBDataFlavor.pageItemsFlavor);
					for (Transferable t : (Iterable<Transferable>) transferables)
					{
						if (t.isDataFlavorSupported(SBDataFlavor.pageItemFlavor))
						{
							Object pageItem = t.getTransferData(SBDataFlavor.pageItemFlavor);
							if (pageItem.equals(target))
							{
								result = t;
								break;
							}
						}
					}
				} else if (transferable.isDataFlavorSupported(SBDataFlavor.pageItemFlavor))
				{
					Object pageItem = transferable.getTransferData(SBDataFlavor.pageItemFlavor);
					if (pageItem.equals(target))
					{
						result = transferable;
						break;
					}
				}
			}
		} catch (IOException e)
		{
			Logger.getLogger(PasteHandler.class).debug("Can't get transferable for thingy", e);
		} catch (UnsupportedFlavorException e)
		{
			Logger.getLogger(PasteHandler.class).debug("Can't get transferable for thingy", e);
		}
		return result;
	}

	/**
	 * Maps each page item to a pixel point at the given zoom and sorts the list by position in
	 * place. When either the copy or paste surface is a table-top, only thingies get points:
	 * relative to the selection's top-left, offset by point, or absolute when point is null.
	 * Example: item at (2, 3) in, selection at (1, 1) in, zoom 1 gives (inchToPixel(1),
	 * inchToPixel(2)) plus point. Otherwise thingies keep their absolute position and other items
	 * get x 0 and their scaled y.
	 */
	protected static Map<PageItem, Point> fillLocations(Editor editor, List<PageItem> pasteCOs, Point point, final float zoom)
	{
		Map<PageItem, Point> locationMap = new HashMap<PageItem, Point>();

		Collections.sort(pasteCOs, PageItem.POSITIONAL_COMPARATOR);

		Iterator<PageItem> iterator = pasteCOs.iterator();
		Surface copyFrom = editor.getCutCopyHandler().getCopySurface();
		Surface pasteTo = editor.getPasteHandler().getPasteSurface();
		if (pasteTo instanceof TableTopSurface || copyFrom instanceof TableTopSurface)
		{
			Rectangle2D.Float selection = Util.getSelectionRect(editor.getActiveBook(), null, pasteCOs);
			while (iterator.hasNext())
			{
				PageItem currObject = iterator.next();
				if (currObject instanceof Thingy)
				{
					Point objectPoint;
					if (point == null)
					{
						objectPoint = new Point(Ruler.inchToPixel(currObject.getX() * zoom), Ruler.inchToPixel(currObject.getY() * zoom));
					} else
					{
						objectPoint = new Point(Ruler.inchToPixel((currObject.getX() - selection.x) * zoom), Ruler.inchToPixel((currObject.getY() - selection.y) * zoom));
						objectPoint.translate(point.x, point.y);
					}
					locationMap.put(currObject, objectPoint);
				}
			}
		} else
		{
			while (iterator.hasNext())
			{
				PageItem currObject = iterator.next();
				Point objectPoint;
				if (currObject instanceof Thingy)
				{
					objectPoint = new Point(Ruler.inchToPixel(currObject.getX() * zoom), Ruler.inchToPixel(currObject.getY() * zoom));
				} else
				{
					objectPoint = new Point(Ruler.inchToPixel(0.0f), Ruler.inchToPixel(currObject.getY() * zoom));
				}
				locationMap.put(currObject, objectPoint);
			}
		}
		return locationMap;
	}

	/**
	 * Moves every location by the page's cascade offset scaled by zoom and rounded; an offset of
	 * 24 px at zoom 1.5 gives a 36 px shift. Popup pastes onto the table-top are not shifted.
	 */
	protected void shiftLocationForMultiPaste(Map<PageItem, Point> locationMap, Surface location, boolean isPopup)
	{
		if (location instanceof TableTopSurface && isPopup)
		{
			return;
		}
		// The offset grows here before it is read, so the first paste onto a page shifts by 0.
		calculateOffsetIncrement(location.getPage());
		int inc = getOffsetForPage(location.getPage());

		int shift = Math.round(inc * (float) location.getZoomFactor()) + 0;

		for (Map.Entry<PageItem, Point> entry : locationMap.entrySet())
		{
			entry.getValue().translate(shift, shift);
		}
	}

	/**
	 * Pulls points back so each item's rectangle fits the surface. Ideas are measured as a
	 * full-width band of IDEA_HEIGHT starting at x 1. A negative coordinate is set to 0. An item
	 * smaller than the surface moves back by (surface size − item size) until its far edge fits:
	 * width 300 at x 700 on an 800-wide surface moves to 200. An item at least as large as the
	 * surface is set to 0.
	 */
	protected static void checkForOffSurface(Map<PageItem, Point> locationMap, Surface surface)
	{
		final float zoom = (float) surface.getZoomFactor();
		final int surfaceWidth = surface.getWidth();
		final int surfaceHeight = surface.getHeight();
		final Rectangle surfaceRectangle = new Rectangle(0, 0, surfaceWidth, surfaceHeight);

		for (PageItem pageItem : locationMap.keySet())
		{
			final Point pt = locationMap.get(pageItem);
			int x, y, w, h;
			if (pageItem instanceof Thingy)
			{
				x = pt.x;
				y = pt.y;
				w = Ruler.inchToPixel(pageItem.getWidth() * zoom);
				h = Ruler.inchToPixel(pageItem.getHeight() * zoom);
			} else
			{
				x = 1;
				y = pt.y;
				w = surface.getWidth() - 1;
				h = IdeaComponent.IDEA_HEIGHT;
			}
			final Rectangle objectRectangle = new Rectangle(x, y, w, h);

			if (!surfaceRectangle.contains(objectRectangle))
			{
				if (objectRectangle.x < 0)
				{
					pt.x = 0;
				}
				if (objectRectangle.width < surfaceRectangle.width)
				{
					while (objectRectangle.x + objectRectangle.width > surfaceRectangle.width)
					{
						pt.x -= surfaceRectangle.width - objectRectangle.width;
						objectRectangle.x = pt.x;
					}
				} else
				{
					pt.x = 0;
				}

				if (objectRectangle.y < 0)
				{
					pt.y = 0;
				}
				if (objectRectangle.height < surfaceRectangle.height)
				{
					while (objectRectangle.y + objectRectangle.height > surfaceRectangle.height)
					{
						pt.y -= surfaceRectangle.height - objectRectangle.height;
						objectRectangle.y = pt.y;
					}
				} else
				{
					pt.y = 0;
				}
			}
		}
	}

	public void resetLocations()
	{
		incrementMap.clear();
		fromPopup = false;
	}

	/**
	 * Seeds the page at 0, so its next calculateOffsetIncrement yields increment.
	 */
	public void addToOffsetMaps(Page page)
	{
		incrementMap.put(page, new Integer(0));
	}

	public void removeFromOffsetMaps(Page page)
	{
		incrementMap.remove(page);
	}

	/**
	 * Adds increment to a page already in the map; an unseen page is entered at 0.
	 */
	protected void calculateOffsetIncrement(Page key)
	{
		if (incrementMap.containsKey(key))
		{
			int i = getOffsetForPage(key);
			i += increment;
			incrementMap.put(key, new Integer(i));
		} else
		{
			incrementMap.put(key, new Integer(0));
		}
	}

	protected int getOffsetForPage(Page page)
	{
		// Throws a NullPointerException on unboxing for a page not in the map, so callers run
		// calculateOffsetIncrement first.
		return ((Integer) incrementMap.get(page)).intValue();
	}

	// Releases the references held by this handler
	public void resetHandler()
	{
		// Afterwards pasteSurface, watchDog and deeds are all null.
		pasteSurface = null;
		watchDog = null;
		deeds.clear();
		deeds = null;
	}

	public void setFromPopup(boolean fromPopup)
	{
		this.fromPopup = fromPopup;
	}

	/**
	 * Clears offsets, then sets the paste point to the top-left of the union of the rendered
	 * bounds of the given items. Items with no rendered component are skipped; if none has one,
	 * the paste point is left unchanged.
	 */
	protected void prepareHadler(Iterable<PageItem> pasteContent)
	{
		resetLocations();
		Rectangle selectedArea = null;
		for (PageItem target : pasteContent)
		{
			Component comp = (Component) editor.getSurfaceManager().getRenderedComponent(target);
			if (comp != null)
			{
				if (selectedArea == null)
				{
					selectedArea = comp.getBounds();
				} else
				{
					selectedArea.add(comp.getBounds());
				}
			}
		}

		if (selectedArea != null)
		{
			getPasteSurface().setPastePoint(selectedArea.getBounds().getLocation());
		}
	}
}

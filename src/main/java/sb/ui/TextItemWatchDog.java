package sb.ui;

import javax.swing.SwingUtilities;

import sb.model.Page;
import sb.model.Selnovik;
import sb.ui.editor.tabpane.EditorTabPane;
import sb.util.ExceptionHandler;

/**
 * Runnable that rebuilds a selnovik's text items and greys out the keyword and weblink panes
 * while it works. It does nothing while disabled or before a book is set.
 */
public class TextItemWatchDog implements Runnable
{
	public static final String THREAD_NAME = "TextItemsWatchDog";

	private final EditorTabPane editorTabPane;

	protected Selnovik selnovik;

	protected Page page;

	protected Runnable tabPanesEnabler;

	protected Runnable tabPanesRefresher;

	protected boolean enabled = true;

	public TextItemWatchDog(EditorTabPane editorTabPane)
	{
		this.editorTabPane = editorTabPane;

		// Despite its name, this runnable disables the panes.
		tabPanesEnabler = new Runnable()
		{
			public void run()
			{
				disableTabPanes();
			}
		};

		tabPanesRefresher = new Runnable()
		{
			public void run()
			{
				refreshTabPanes();
			}
		};
	}

	protected void refreshTabPanes()
	{
		editorTabPane.getWeblinkPane().showWeblinks();
		editorTabPane.getKeywordPane().showKeywords();

		editorTabPane.getKeywordPane().setEnabled(true);
		editorTabPane.getWeblinkPane().setEnabled(true);
	}

	protected void disableTabPanes()
	{
		editorTabPane.getKeywordPane().setEnabled(false);
		editorTabPane.getWeblinkPane().setEnabled(false);
	}

	public void run()
	{
		// The handler's running flag is set only after this check, so a run with no book leaves it
		// untouched.
		if (enabled && (selnovik != null))
		{
			try
			{
				SwingUtilities.invokeLater(tabPanesEnabler);

				selnovik.getTextItemHandler().setRunning(true);

				// The rebuild holds the selnovik's monitor, so other code that locks on the same
				// selnovik waits for it to finish.
				synchronized (selnovik)
				{
					// With no page or no booklet, every text item is rebuilt. A booklet that is
					// neither a book nor a study guide gets no update at all.
					if (page != null && page.getBooklet() != null)
					{
						if (page.getBooklet().isBook())
						{
							selnovik.getTextItemHandler().updateContentTextItems(true);
						}
						else
						{
							if (page != null && page.getBooklet().isStudyGuide())
							{
								selnovik.getTextItemHandler().updateStudyguideTextItems(true);
							}
						}
					}
					else
					{
						selnovik.getTextItemHandler().updateTextItems(true);
					}
				} // synchronized

				SwingUtilities.invokeLater(tabPanesRefresher);

			}
			catch (Throwable e)
			{
				ExceptionHandler.handle(e);
			}
			finally
			{
				// Clears the running flag even when an update throws, so the handler never stays
				// marked as running.
				selnovik.getTextItemHandler().setRunning(false);
			}
		}
	}

	public Selnovik getBook()
	{
		return selnovik;
	}

	public void setBook(Selnovik _selnovik)
	{
		this.selnovik = _selnovik;
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage(Page page)
	{
		this.page = page;
	}
}

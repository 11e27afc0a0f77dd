/*
 * Creates the active book's study guide on demand and wires it into the editor. The built guide is
 * stored on the book, registered as a view set, given a tree tab and book state, and shown on the
 * study-guide surface. Afterwards the insert action is disabled and the toggle action enabled, so
 * later clicks go through the toggle.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.biz.BookCreator;
import sb.model.Page;
import sb.model.Selnovik;
import sb.ui.editor.Editor;

/**
 * Инициализирует "study guide" только по требованию.
 */
public class InsertStudyguideAction extends SBAction {

	/**
	 * Редактор.
	 */
	private final Editor editor;

	/**
	 * Простой "инициализатор".
	 * @param editor - редактор
	 */
	public InsertStudyguideAction(Editor editor) {
		this.editor = editor;
	}

	/**
	 * Порождение "study guide".
	 * @param e событие
	 */
	public void actionPerformed(ActionEvent e) {
		Selnovik book = editor.getActiveBook();
		book.setStudyGuide(BookCreator.createStudyguide(book));
		editor.getViewManager().addViewSet(book.getStudyGuide());
		
		editor.getEditorTabPane().createStudyguideTree();
		editor.getBookState().addStudyguideState();
		editor.getEditorStateManager().setStudyguideEnabled(true);
		editor.getEditorStateManager().setStudyGuideVisible(true);
		editor.getActionManager().getInsertStudyguide().setEnabled(false);
		editor.getActionManager().getToggleStudyguideAction().setEnabled(true);
		// The goto field refresh, the button status and the page put on the surface all use index
		// 2, so change them together.
		editor.getStudyGuidePanel().getNavigationToolBar().refreshGotoField(2);
		editor.getStudyGuidePanel().getNavigationToolBar().setButtonStatus(2);
		editor.getSurfaceManager().getStudyGuideSurface().setPage((Page) book.getStudyGuide().getPages().get(2));
		editor.getStudyGuidePanel().refreshSpiral();
	}
	
	@Override
	public String getActionKey() {
		return "action.InsertStudyguideAction";
	}
}

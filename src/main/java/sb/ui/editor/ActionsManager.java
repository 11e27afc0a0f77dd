/*
 * Creates the editor's Swing Action objects when they are first needed and keeps each one, so
 * repeated calls to a getter return one shared instance. Most getters work the same way: if the
 * field is null they build the action around the shared Editor, or fetch it from a static
 * getInstance. They store it in the field and put it into the actions map under the value the
 * action reports for the "id" key. getAction looks actions up by that id, so it finds only actions
 * whose getter has already run. clear drops a subset of the cached fields, so those getters build
 * fresh instances on their next call.
 */
package sb.ui.editor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

import sb.biz.Permissions;
import sb.model.ObjectPermission;
import sb.ui.action.AboutAction;
import sb.ui.action.AddUserAction;
import sb.ui.action.AppCommentAction;
import sb.ui.action.AutofillChainAction;
import sb.ui.action.BookSwitchAction;
import sb.ui.action.BulletAction;
import sb.ui.action.CloseBookAction;
import sb.ui.action.CopyObjectPropertiesAction;
import sb.ui.action.CreateBookKeyAction;
import sb.ui.action.CreateContentKeyAction;
import sb.ui.action.CutCopyAction;
import sb.ui.action.DeleteKeywordAction;
import sb.ui.action.DeleteSelectedKeywordAction;
import sb.ui.action.DeleteSelectedWeblinkAction;
import sb.ui.action.DeleteStudyLinkAction;
import sb.ui.action.EmptyTextboxesAction;
import sb.ui.action.FSFirstAction;
import sb.ui.action.FSLastAction;
import sb.ui.action.FSNextAction;
import sb.ui.action.FSPreviousAction;
import sb.ui.action.FillAudioAction;
import sb.ui.action.FillImageAction;
import sb.ui.action.FillVideoAction;
import sb.ui.action.FirstBookPageAction;
import sb.ui.action.FormatTextAction;
import sb.ui.action.ForwardBackwardAction;
import sb.ui.action.FrontBackAction;
import sb.ui.action.GroupAction;
import sb.ui.action.HelpAction;
import sb.ui.action.InsertDeletePagesAction;
import sb.ui.action.InsertGraphicAction;
import sb.ui.action.InsertKeywordListener;
import sb.ui.action.InsertLineAction;
import sb.ui.action.InsertOvalAction;
import sb.ui.action.InsertPageNumberAction;
import sb.ui.action.InsertRectangleAction;
import sb.ui.action.InsertStudyguideAction;
import sb.ui.action.InsertTextFileAction;
import sb.ui.action.InsertThingyAction;
import sb.ui.action.KeyChainAction;
import sb.ui.action.LastBookPageAction;
import sb.ui.action.LeftIndentAction;
import sb.ui.action.LinkTextboxAction;
import sb.ui.action.NewBookAction;
import sb.ui.action.NextBookPageAction;
import sb.ui.action.NumberingAction;
import sb.ui.action.ObjectPropertiesAction;
import sb.ui.action.OpenFindReplaceDialogAction;
import sb.ui.action.OpenFontDialogAction;
import sb.ui.action.OpenImageEditorAction;
import sb.ui.action.OpenKeywordDialogAction;
import sb.ui.action.OpenLibraryBrowserAction;
import sb.ui.action.OpenMetadataDialogAction;
import sb.ui.action.OpenPageNumberPropertiesAction;
import sb.ui.action.OpenParagraphDialogAction;
import sb.ui.action.OpenWeblinkDialogAction;
import sb.ui.action.OptionsAction;
import sb.ui.action.PasteAction;
import sb.ui.action.PasteObjectPropertiesAction;
import sb.ui.action.PatternViewAction;
import sb.ui.action.PrevBookPageAction;
import sb.ui.action.RedoAction;
import sb.ui.action.RegisterAction;
import sb.ui.action.RightIndentAction;
import sb.ui.action.SecurityAction;
import sb.ui.action.SelectAllAction;
import sb.ui.action.ShowRulerAction;
import sb.ui.action.StudyLinkAction;
import sb.ui.action.ThingyLayoutAction;
import sb.ui.action.ToggleStudyguideAction;
import sb.ui.action.UnGroupAction;
import sb.ui.action.UndoAction;
import sb.ui.action.UnlinkTextboxAction;
import sb.ui.action.UpgradeToProAction;
import sb.ui.action.ZoomAction;
import sb.ui.editor.studyguide.FirstStudyGuidePageAction;
import sb.ui.editor.studyguide.LastStudyGuidePageAction;
import sb.ui.editor.studyguide.NextStudyGuidePageAction;
import sb.ui.editor.studyguide.PrevStudyGuidePageAction;
import sb.ui.print.PrintActiveBookAction;
import sb.ui.print.PrintProfessionalBookPDFAction;
import sb.ui.surface.SurfaceTool;
import sb.ui.surface.action.DeleteSelectedComponentAction;

/**
 * No action is static; every cached instance belongs to this manager and, except for the help
 * action, is built around the one Editor given to the constructor.
 */
public class ActionsManager {

  /**
   * Shared context handed to every action the getters construct, so all cached actions work
   * against the same editor.
   */
  private final Editor editor;

  /**
   * Each action field below starts null and is filled by its getter on first use. A non-null field
   * means its action was also put into actions, except insertKeywordListener, which is never
   * registered.
   */
  private NewBookAction newBook;
  private OpenLibraryBrowserAction openLibraryBrowser;
  private SaveBookAction saveBook;
  private SaveAsAction saveAs;
  private SaveAsDraftAction saveAsDraft;
  private CloseBookAction closeBook;
  private PrintActiveBookAction printActiveBook;
  private PrintProfessionalBookPDFAction printProfessionalBookPDF;
  private PublishAction publish;
  private OpenMetadataDialogAction openMetadataDialog;
  private ShowRulerAction showRuler;
  private UndoAction undo;
  private RedoAction redo;
  private CutCopyAction cut;
  private CutCopyAction copy;
  private PasteAction paste;
  private DeleteSelectedComponentAction delete;
  private OpenFindReplaceDialogAction find;
  private OpenFindReplaceDialogAction replace;
  private SelectAllAction selectAllAction;
  private OptionsAction optionsAction;
  private CopyObjectPropertiesAction copyProperties;
  private PasteObjectPropertiesAction pasteProperties;

  private InsertThingyAction insertTextBox;
  private InsertTextFileAction insertTextFile;
  private InsertThingyAction insertImage;
  private InsertThingyAction insertAudio;
  private InsertThingyAction insertVideo;
  private InsertThingyAction insertIdea;
  private InsertThingyAction insertPage;
  private InsertGraphicAction insertLine;
  private InsertGraphicAction insertOval;
  private InsertGraphicAction insertRect;
  private InsertDeletePagesAction insertPages;
  private InsertStudyguideAction insertStudyguide;
  private ZoomAction zoomAction;
  private OpenKeywordDialogAction openKeywordDialog;
  private OpenWeblinkDialogAction openWeblinkDialog;
  private InsertKeywordListener insertKeywordListener;
  private DeleteSelectedKeywordAction deleteSelectedKeyword;
  private DeleteSelectedWeblinkAction deleteSelectedWeblink;
  private DeleteKeywordAction deleteKeyword;
  private InsertDeletePagesAction deletePages;
  private OpenPageNumberPropertiesAction openPNPropertiesDialog;

  private FormatTextAction fontBold;
  private FormatTextAction fontItalic;
  private FormatTextAction fontUndeline;
  private FormatTextAction centerAlign;
  private FormatTextAction rightAlign;
  private FormatTextAction justifyAlign;
  private FormatTextAction leftAlign;
  private BulletAction bullet;
  private NumberingAction numbering;
  private LeftIndentAction leftIndent;
  private RightIndentAction rightIndent;
  private LinkTextboxAction linkTextbox;
  private UnlinkTextboxAction unlinkTextbox;
  private GroupAction group;
  private UnGroupAction ungroup;

  private SecurityAction securityPublic;
  private SecurityAction securityMustUse;
  private SecurityAction securityCannotUse;

  private FirstBookPageAction firstBookPage;
  private PrevBookPageAction prevBookPage;
  private NextBookPageAction nextBookPage;
  private LastBookPageAction lastBookPage;

  private FSFirstAction fsFirst;
  private FSPreviousAction fsPrevious;
  private FSNextAction fsNext;
  private FSLastAction fsLast;

  private FirstStudyGuidePageAction firstStudyGuidePage;
  private PrevStudyGuidePageAction prevStudyGuidePage;
  private NextStudyGuidePageAction nextStudyGuidePage;
  private LastStudyGuidePageAction lastStudyGuidePage;
  private ObjectPropertiesAction objectPropertiesAction;
  private ThingyLayoutAction thingyLayoutAction;
  private OpenImageEditorAction openImageEditor;

  private AboutAction about;
  private RegisterAction register;
  private UpgradeToProAction upgrade;
  private AppCommentAction appComment;

  private HelpAction help;
  private PatternViewAction patternViewAction;
  private BookSwitchAction bookSwitchAction;
  private ToggleStudyguideAction toggleStudyguideAction;
  private FillImageAction insertImageAction;
  private FillAudioAction insertAudioAction;
  private FillVideoAction insertVideoAction;
  private FrontBackAction frontAction;
  private FrontBackAction backAction;
  private ForwardBackwardAction forwardAction;
  private ForwardBackwardAction backwardAction;
  private AutofillChainAction autofillChainAction;
  private OpenFontDialogAction openFontDialogAction;
  private OpenParagraphDialogAction openParagraphDialogAction;
  private ShowMediaPlayerAction showMediaPlayerAction;
  private EmptyTextboxesAction emptyTextboxesAction;
  private CreateContentKeyAction createContentkey;
  private StudyLinkAction studyLink;
  private DeleteStudyLinkAction deleteStudyLink;
  private KeyChainAction keyChain;
  private InsertPageNumberAction insertPageNumber;
  private CreateBookKeyAction createBookKeyAction;
  private AddUserAction addUserAction;

  /**
   * Maps the "id" value of each action created so far to that action; the getters fill it as a
   * side effect. If two actions report the same id, only the one stored later remains here. clear
   * does not touch this map.
   */
  private Map<String, Action> actions = new HashMap<String, Action>();

  /**
   * Creates nothing up front; an action's constructor runs only when some caller first asks for it
   * through its getter.
   */
  public ActionsManager(Editor editor) {
    this.editor = editor;
  }

  /**
   * Returns the cached about action, constructing and registering it on the first call. Later
   * calls return the same instance until clear resets the field.
   */
  public AboutAction getAbout() {
    if (about == null) {
      about = new AboutAction(editor);
      // The cast assumes the action stores a String under "id"; any other type there throws
      // ClassCastException at this put and leaves the field set but unregistered.
      actions.put((String) about.getValue("id"), about);
    }
    return about;
  }

  /**
   * The register field is not reset by clear, so the first instance built here lives as long as
   * the manager.
   */
  public RegisterAction getRegisterAction() {
    if (register == null) {
      register = new RegisterAction(editor);
      actions.put((String) register.getValue("id"), register);
    }
    return register;
  }

  public UpgradeToProAction getUpgradeToProAction() {
    if (upgrade == null) {
      upgrade = new UpgradeToProAction(editor);
      actions.put((String) upgrade.getValue("id"), upgrade);
    }
    return upgrade;
  }

  /**
   * Reset by clear, so the first call after clear builds a new AppCommentAction, and its put
   * replaces the old map entry when the id matches.
   */
  public AppCommentAction getAppComment() {
    if (appComment == null) {
      appComment = new AppCommentAction(editor);
      actions.put((String) appComment.getValue("id"), appComment);
    }
    return appComment;
  }

  /**
   * Bullet and numbering use separate classes and separate fields; clear resets both.
   */
  public BulletAction getBullet() {
    if (bullet == null) {
      bullet = new BulletAction(editor);
      actions.put((String) bullet.getValue("id"), bullet);
    }
    return bullet;
  }

  /**
   * Deletes by selection and is distinct from getDeleteKeyword below: each has a different class,
   * its own field and its own map entry, and clear resets both.
   */
  public DeleteSelectedKeywordAction getDeleteSelectedKeyword() {
    if (deleteSelectedKeyword == null) {
      deleteSelectedKeyword = new DeleteSelectedKeywordAction(editor);
      actions.put((String) deleteSelectedKeyword.getValue("id"), deleteSelectedKeyword);
    }
    return deleteSelectedKeyword;
  }

  public DeleteSelectedWeblinkAction getDeleteSelectedWeblink() {
    if (deleteSelectedWeblink == null) {
      deleteSelectedWeblink = new DeleteSelectedWeblinkAction(editor);
      actions.put((String) deleteSelectedWeblink.getValue("id"), deleteSelectedWeblink);
    }
    return deleteSelectedWeblink;
  }

  /**
   * The string argument selects which text format the shared FormatTextAction class applies. Bold,
   * italic, underline and the four alignments each get their own instance with a distinct string,
   * so each has a separate field and, if their ids differ, a separate map entry.
   */
  public FormatTextAction getFontBold() {
    if (fontBold == null) {
      fontBold = new FormatTextAction(editor, "font-bold");
      actions.put((String) fontBold.getValue("id"), fontBold);
    }
    return fontBold;
  }

  public FormatTextAction getFontItalic() {
    if (fontItalic == null) {
      fontItalic = new FormatTextAction(editor, "font-italic");
      actions.put((String) fontItalic.getValue("id"), fontItalic);
    }
    return fontItalic;
  }

  /**
   * The instance is cached in the field spelled fontUndeline, and clear resets that same field.
   */
  public FormatTextAction getFontUnderline() {
    if (fontUndeline == null) {
      fontUndeline = new FormatTextAction(editor, "font-underline");
      actions.put((String) fontUndeline.getValue("id"), fontUndeline);
    }
    return fontUndeline;
  }

  public FormatTextAction getCenterAlign() {
    if (centerAlign == null) {
      centerAlign = new FormatTextAction(editor, "center-justify");
      actions.put((String) centerAlign.getValue("id"), centerAlign);
    }
    return centerAlign;
  }

  /**
   * setAlign leaves this action out, so enabling or disabling alignment there does not change this
   * action's enabled state.
   */
  public FormatTextAction getJustifyAlign() {
    if (justifyAlign == null) {
      justifyAlign = new FormatTextAction(editor, "justify");
      actions.put((String) justifyAlign.getValue("id"), justifyAlign);
    }
    return justifyAlign;
  }

  public FormatTextAction getLeftAlign() {
    if (leftAlign == null) {
      leftAlign = new FormatTextAction(editor, "left-justify");
      actions.put((String) leftAlign.getValue("id"), leftAlign);
    }
    return leftAlign;
  }

  /**
   * Left and right indent are distinct classes, each cached on its own and reset by clear.
   */
  public LeftIndentAction getLeftIndent() {
    if (leftIndent == null) {
      leftIndent = new LeftIndentAction(editor);
      actions.put((String) leftIndent.getValue("id"), leftIndent);
    }
    return leftIndent;
  }

  public LinkTextboxAction getLinkTextbox() {
    if (linkTextbox == null) {
      linkTextbox = new LinkTextboxAction(editor);
      actions.put((String) linkTextbox.getValue("id"), linkTextbox);
    }
    return linkTextbox;
  }

  public NumberingAction getNumbering() {
    if (numbering == null) {
      numbering = new NumberingAction(editor);
      actions.put((String) numbering.getValue("id"), numbering);
    }
    return numbering;
  }

  public OpenKeywordDialogAction getOpenKeywordDialog() {
    if (openKeywordDialog == null) {
      openKeywordDialog = new OpenKeywordDialogAction(editor);
      actions.put((String) openKeywordDialog.getValue("id"), openKeywordDialog);
    }
    return openKeywordDialog;
  }

  public OpenWeblinkDialogAction getOpenWeblinkDialog() {
    if (openWeblinkDialog == null) {
      openWeblinkDialog = new OpenWeblinkDialogAction(editor);
      actions.put((String) openWeblinkDialog.getValue("id"), openWeblinkDialog);
    }
    return openWeblinkDialog;
  }

  /**
   * Cached in openPNPropertiesDialog, which clear leaves set, so this instance survives a clear.
   */
  public OpenPageNumberPropertiesAction getOpenPNPropertiesDialog() {
    if (openPNPropertiesDialog == null) {
      openPNPropertiesDialog = new OpenPageNumberPropertiesAction(editor);
      actions.put((String) openPNPropertiesDialog.getValue("id"), openPNPropertiesDialog);
    }
    return openPNPropertiesDialog;
  }

  public RedoAction getRedo() {
    if (redo == null) {
      redo = new RedoAction(editor);
      actions.put((String) redo.getValue("id"), redo);
    }
    return redo;
  }

  public FormatTextAction getRightAlign() {
    if (rightAlign == null) {
      rightAlign = new FormatTextAction(editor, "right-justify");
      actions.put((String) rightAlign.getValue("id"), rightAlign);
    }
    return rightAlign;
  }

  public RightIndentAction getRightIndent() {
    if (rightIndent == null) {
      rightIndent = new RightIndentAction(editor);
      actions.put((String) rightIndent.getValue("id"), rightIndent);
    }
    return rightIndent;
  }

  public UndoAction getUndo() {
    if (undo == null) {
      undo = new UndoAction(editor);
      actions.put((String) undo.getValue("id"), undo);
    }
    return undo;
  }

  public UnlinkTextboxAction getUnlinkTextbox() {
    if (unlinkTextbox == null) {
      unlinkTextbox = new UnlinkTextboxAction(editor);
      actions.put((String) unlinkTextbox.getValue("id"), unlinkTextbox);
    }
    return unlinkTextbox;
  }

  /**
   * Group and ungroup are not reset by clear, unlike the link and unlink textbox actions, which
   * are.
   */
  public GroupAction getGroup() {
    if (group == null) {
      group = new GroupAction(editor);
      actions.put((String) group.getValue("id"), group);
    }
    return group;
  }

  public UnGroupAction getUngroup() {
    if (ungroup == null) {
      ungroup = new UnGroupAction(editor);
      actions.put((String) ungroup.getValue("id"), ungroup);
    }
    return ungroup;
  }

  /**
   * The three security getters build the same SecurityAction class and differ only in the
   * ObjectPermission constant: CANNOT_OMIT here, NO_DERIVATIVE in getSecurityCannotUse and PUBLIC
   * in getSecurityPublic. clear resets none of the three.
   */
  public SecurityAction getSecurityMustUse() {
    if (securityMustUse == null) {
      securityMustUse = new SecurityAction(editor, ObjectPermission.CANNOT_OMIT);
      actions.put((String) securityMustUse.getValue("id"), securityMustUse);
    }
    return securityMustUse;
  }

  public SecurityAction getSecurityCannotUse() {
    if (securityCannotUse == null) {
      securityCannotUse = new SecurityAction(editor, ObjectPermission.NO_DERIVATIVE);
      actions.put((String) securityCannotUse.getValue("id"), securityCannotUse);
    }
    return securityCannotUse;
  }

  public SecurityAction getSecurityPublic() {
    if (securityPublic == null) {
      securityPublic = new SecurityAction(editor, ObjectPermission.PUBLIC);
      actions.put((String) securityPublic.getValue("id"), securityPublic);
    }
    return securityPublic;
  }

  public DeleteKeywordAction getDeleteKeyword() {
    if (deleteKeyword == null) {
      deleteKeyword = new DeleteKeywordAction(editor);
      actions.put((String) deleteKeyword.getValue("id"), deleteKeyword);
    }
    return deleteKeyword;
  }

  /**
   * Cached like the actions but never put into actions, so getAction cannot return it and this
   * getter is the only way to reach it. clear does reset the field, and the next call builds a new
   * listener.
   */
  public InsertKeywordListener getInsertKeywordListener() {
    if (insertKeywordListener == null) {
      insertKeywordListener = new InsertKeywordListener(editor);
    }
    return insertKeywordListener;
  }

  public PasteAction getPaste() {
    if (paste == null) {
      paste = new PasteAction(editor);
      actions.put((String) paste.getValue("id"), paste);
    }
    return paste;
  }

  /**
   * The delete action is stored in the field named delete, which clear does not reset.
   */
  public DeleteSelectedComponentAction getDeleteSelected() {
    if (delete == null) {
      delete = new DeleteSelectedComponentAction(editor);
      actions.put((String) delete.getValue("id"), delete);
    }
    return delete;
  }

  /**
   * Reset by clear together with printActiveBook, so both are rebuilt on their next call.
   */
  public PublishAction getPublish() {
    if (publish == null) {
      publish = new PublishAction(editor);
      actions.put((String) publish.getValue("id"), publish);
    }
    return publish;
  }

  public PrintActiveBookAction getPrintActiveBook() {
    if (printActiveBook == null) {
      printActiveBook = new PrintActiveBookAction(editor);
      actions.put((String) printActiveBook.getValue("id"), printActiveBook);
    }
    return printActiveBook;
  }

  /**
   * Kept across clear, while the related printActiveBook field is reset there.
   */
  public PrintProfessionalBookPDFAction getPrintProfessionalBookPDF() {
    if (printProfessionalBookPDF == null) {
      printProfessionalBookPDF = new PrintProfessionalBookPDFAction(editor);
      actions.put((String) printProfessionalBookPDF.getValue("id"), printProfessionalBookPDF);
    }
    return printProfessionalBookPDF;
  }

  /**
   * Fetches the action from HelpAction.getInstance() instead of constructing it, so it is not
   * given this manager's editor. clear resets the field, and the next call caches and registers
   * whatever getInstance returns at that time.
   */
  public HelpAction getHelp() {
    if (help == null) {
      help = HelpAction.getInstance();
      actions.put((String) help.getValue("id"), help);
    }

    return help;
  }

  /**
   * The insert getters for text box, image, audio, video, idea and page all build
   * InsertThingyAction and differ only in the SurfaceTool constant passed in. That is why each has
   * its own field; clear resets all six.
   */
  public InsertThingyAction getInsertTextBox() {
    if (insertTextBox == null) {
      insertTextBox = new InsertThingyAction(editor, SurfaceTool.INSERT_TEXT);
      actions.put((String) insertTextBox.getValue("id"), insertTextBox);
    }
    return insertTextBox;
  }

  /**
   * Inserting a text file uses its own class and is not reset by clear.
   */
  public InsertTextFileAction getInsertTextFile() {
    if (insertTextFile == null) {
      insertTextFile = new InsertTextFileAction(editor);
      actions.put((String) insertTextFile.getValue("id"), insertTextFile);
    }
    return insertTextFile;
  }

  public InsertThingyAction getInsertImage() {
    if (insertImage == null) {
      insertImage = new InsertThingyAction(editor, SurfaceTool.INSERT_IMAGE);
      actions.put((String) insertImage.getValue("id"), insertImage);
    }
    return insertImage;
  }

  public InsertThingyAction getInsertAudio() {
    if (insertAudio == null) {
      insertAudio = new InsertThingyAction(editor, SurfaceTool.INSERT_AUDIO);
      actions.put((String) insertAudio.getValue("id"), insertAudio);
    }
    return insertAudio;
  }

  public InsertThingyAction getInsertVideo() {
    if (insertVideo == null) {
      insertVideo = new InsertThingyAction(editor, SurfaceTool.INSERT_VIDEO);
      actions.put((String) insertVideo.getValue("id"), insertVideo);
    }
    return insertVideo;
  }

  /**
   * The action starts with SurfaceTool.ZOOM as its tool; setActiveZoomTool can later switch the
   * tool on this same instance without rebuilding it.
   */
  public ZoomAction getZoomAction() {
    if (zoomAction == null) {
      zoomAction = new ZoomAction(editor, SurfaceTool.ZOOM);
      actions.put((String) zoomAction.getValue("id"), zoomAction);
    }
    return zoomAction;
  }

  /**
   * Reads the field directly instead of calling getZoomAction, so getZoomAction must have run
   * first. While the field is still null, this call throws NullPointerException. clear does not
   * reset zoomAction, so an existing instance stays usable after a clear.
   */
  public void setActiveZoomTool(SurfaceTool tool) {
    zoomAction.setTool(tool);
  }

  public InsertThingyAction getInsertIdea() {
    if (insertIdea == null) {
      insertIdea = new InsertThingyAction(editor, SurfaceTool.INSERT_IDEA);
      actions.put((String) insertIdea.getValue("id"), insertIdea);
    }
    return insertIdea;
  }

  /**
   * The field is declared as InsertGraphicAction but holds the InsertLineAction subclass. Oval and
   * rectangle below follow the same pattern with their own subclasses, and clear resets none of
   * the three.
   */
  public InsertGraphicAction getInsertLine() {
    if (insertLine == null) {
      insertLine = new InsertLineAction(editor);
      actions.put((String) insertLine.getValue("id"), insertLine);
    }
    return insertLine;
  }

  public InsertGraphicAction getInsertOval() {
    if (insertOval == null) {
      insertOval = new InsertOvalAction(editor);
      actions.put((String) insertOval.getValue("id"), insertOval);
    }
    return insertOval;
  }

  public InsertGraphicAction getInsertRect() {
    if (insertRect == null) {
      insertRect = new InsertRectangleAction(editor);
      actions.put((String) insertRect.getValue("id"), insertRect);
    }
    return insertRect;
  }

  public InsertThingyAction getInsertPage() {
    if (insertPage == null) {
      insertPage = new InsertThingyAction(editor, SurfaceTool.INSERT_PAGE);
      actions.put((String) insertPage.getValue("id"), insertPage);
    }
    return insertPage;
  }

  /**
   * InsertDeletePagesAction serves both page getters: true here and false in getDeletePages. clear
   * resets insertPages but not deletePages.
   */
  public InsertDeletePagesAction getInsertPages() {
    if (insertPages == null) {
      insertPages = new InsertDeletePagesAction(editor, true);
      actions.put((String) insertPages.getValue("id"), insertPages);
    }
    return insertPages;
  }

  /**
   * Not reset by clear, unlike the four study-guide page navigation actions.
   */
  public InsertStudyguideAction getInsertStudyguide() {
    if (insertStudyguide == null) {
      insertStudyguide = new InsertStudyguideAction(editor);
      actions.put((String) insertStudyguide.getValue("id"), insertStudyguide);
    }
    return insertStudyguide;
  }

  public InsertDeletePagesAction getDeletePages() {
    if (deletePages == null) {
      deletePages = new InsertDeletePagesAction(editor, false);
      actions.put((String) deletePages.getValue("id"), deletePages);
    }
    return deletePages;
  }

  /**
   * Find and replace share OpenFindReplaceDialogAction: the boolean is false here and true in
   * getReplace, and the two instances are cached separately.
   */
  public OpenFindReplaceDialogAction getFind() {
    if (find == null) {
      find = new OpenFindReplaceDialogAction(editor, false);
      actions.put((String) find.getValue("id"), find);
    }
    return find;
  }

  public OpenFindReplaceDialogAction getReplace() {
    if (replace == null) {
      replace = new OpenFindReplaceDialogAction(editor, true);
      actions.put((String) replace.getValue("id"), replace);
    }
    return replace;
  }

  /**
   * Obtained through SelectAllAction.getInstance(editor) rather than a constructor; whatever that
   * returns is cached here and registered by its id.
   */
  public SelectAllAction getSelectAllAction() {
    if (selectAllAction == null) {
      selectAllAction = SelectAllAction.getInstance(editor);
      actions.put((String) selectAllAction.getValue("id"), selectAllAction);
    }
    return selectAllAction;
  }

  public OptionsAction getOptionsAction() {
    if (optionsAction == null) {
      optionsAction = new OptionsAction(editor);
      actions.put((String) optionsAction.getValue("id"), optionsAction);
    }
    return optionsAction;
  }

  /**
   * Cut passes true and getCopy passes false to the same CutCopyAction class; clear resets both.
   */
  public CutCopyAction getCut() {
    if (cut == null) {
      cut = new CutCopyAction(editor, true);
      actions.put((String) cut.getValue("id"), cut);
    }
    return cut;
  }

  public CutCopyAction getCopy() {
    if (copy == null) {
      copy = new CutCopyAction(editor, false);
      actions.put((String) copy.getValue("id"), copy);
    }
    return copy;
  }

  /**
   * The four book-page navigation getters are each reset by clear, so they are rebuilt after it.
   */
  public FirstBookPageAction getFirstBookPage() {
    if (firstBookPage == null) {
      firstBookPage = new FirstBookPageAction(editor);
      actions.put((String) firstBookPage.getValue("id"), firstBookPage);
    }
    return firstBookPage;
  }

  /**
   * The four FS navigation getters cache their actions separately from the book-page navigation
   * and, unlike those, are not reset by clear.
   */
  public FSFirstAction getFSFirst() {
    if (fsFirst == null) {
      fsFirst = new FSFirstAction(editor);
      actions.put((String) fsFirst.getValue("id"), fsFirst);
    }
    return fsFirst;
  }

  public FSLastAction getFSLast() {
    if (fsLast == null) {
      fsLast = new FSLastAction(editor);
      actions.put((String) fsLast.getValue("id"), fsLast);
    }
    return fsLast;
  }

  public FSPreviousAction getFSPrevious() {
    if (fsPrevious == null) {
      fsPrevious = new FSPreviousAction(editor);
      actions.put((String) fsPrevious.getValue("id"), fsPrevious);
    }
    return fsPrevious;
  }

  public FSNextAction getFSNext() {
    if (fsNext == null) {
      fsNext = new FSNextAction(editor);
      actions.put((String) fsNext.getValue("id"), fsNext);
    }
    return fsNext;
  }

  public PrevBookPageAction getPrevBookPage() {
    if (prevBookPage == null) {
      prevBookPage = new PrevBookPageAction(editor);
      actions.put((String) prevBookPage.getValue("id"), prevBookPage);
    }
    return prevBookPage;
  }

  public NextBookPageAction getNextBookPage() {
    if (nextBookPage == null) {
      nextBookPage = new NextBookPageAction(editor);
      actions.put((String) nextBookPage.getValue("id"), nextBookPage);
    }
    return nextBookPage;
  }

  public LastBookPageAction getLastBookPage() {
    if (lastBookPage == null) {
      lastBookPage = new LastBookPageAction(editor);
      actions.put((String) lastBookPage.getValue("id"), lastBookPage);
    }
    return lastBookPage;
  }

  /**
   * clear resets saveBook but not saveAs or saveAsDraft, so after a clear the save getters return
   * one new instance alongside two earlier ones.
   */
  public SaveBookAction getSaveBook() {
    if (saveBook == null) {
      saveBook = new SaveBookAction(editor);
      actions.put((String) saveBook.getValue("id"), saveBook);
    }
    return saveBook;
  }

  public SaveAsAction getSaveAs() {
    if (saveAs == null) {
      saveAs = new SaveAsAction(editor);
      actions.put((String) saveAs.getValue("id"), saveAs);
    }
    return saveAs;
  }

  public SaveAsDraftAction getSaveAsDraft() {
    if (saveAsDraft == null) {
      saveAsDraft = new SaveAsDraftAction(editor);
      actions.put((String) saveAsDraft.getValue("id"), saveAsDraft);
    }
    return saveAsDraft;
  }

  public NewBookAction getNewBook() {
    if (newBook == null) {
      newBook = new NewBookAction(editor);
      actions.put((String) newBook.getValue("id"), newBook);
    }
    return newBook;
  }

  /**
   * closeBook is reset by clear, as is newBook, so both file actions are rebuilt on their next
   * call.
   */
  public CloseBookAction getCloseBook() {
    if (closeBook == null) {
      closeBook = new CloseBookAction(editor);
      actions.put((String) closeBook.getValue("id"), closeBook);
    }
    return closeBook;
  }

  public OpenLibraryBrowserAction getOpenLibraryBrowser() {
    if (openLibraryBrowser == null) {
      openLibraryBrowser = new OpenLibraryBrowserAction(editor);
      actions.put((String) openLibraryBrowser.getValue("id"), openLibraryBrowser);
    }
    return openLibraryBrowser;
  }

  public OpenMetadataDialogAction getOpenMetadataDialog() {
    if (openMetadataDialog == null) {
      openMetadataDialog = new OpenMetadataDialogAction(editor);
      actions.put((String) openMetadataDialog.getValue("id"), openMetadataDialog);
    }
    return openMetadataDialog;
  }

  /**
   * The four study-guide navigation actions come from the studyguide package, and clear resets all
   * four.
   */
  public FirstStudyGuidePageAction getFirstStudyGuidePage() {
    if (firstStudyGuidePage == null) {
      firstStudyGuidePage = new FirstStudyGuidePageAction(editor);
      actions.put((String) firstStudyGuidePage.getValue("id"), firstStudyGuidePage);
    }
    return firstStudyGuidePage;
  }

  public PrevStudyGuidePageAction getPrevStudyGuidePage() {
    if (prevStudyGuidePage == null) {
      prevStudyGuidePage = new PrevStudyGuidePageAction(editor);
      actions.put((String) prevStudyGuidePage.getValue("id"), prevStudyGuidePage);
    }
    return prevStudyGuidePage;
  }

  public NextStudyGuidePageAction getNextStudyGuidePage() {
    if (nextStudyGuidePage == null) {
      nextStudyGuidePage = new NextStudyGuidePageAction(editor);
      actions.put((String) nextStudyGuidePage.getValue("id"), nextStudyGuidePage);
    }
    return nextStudyGuidePage;
  }

  public LastStudyGuidePageAction getLastStudyGuidePage() {
    if (lastStudyGuidePage == null) {
      lastStudyGuidePage = new LastStudyGuidePageAction(editor);
      actions.put((String) lastStudyGuidePage.getValue("id"), lastStudyGuidePage);
    }
    return lastStudyGuidePage;
  }

  /**
   * Reset by clear along with the study-guide navigation fields.
   */
  public OpenImageEditorAction getOpenImageEditor() {
    if (openImageEditor == null) {
      openImageEditor = new OpenImageEditorAction(editor);
      actions.put((String) openImageEditor.getValue("id"), openImageEditor);
    }
    return openImageEditor;
  }

  public ThingyLayoutAction getThingyLayoutAction() {
    if (thingyLayoutAction == null) {
      thingyLayoutAction = new ThingyLayoutAction(editor);
      actions.put((String) thingyLayoutAction.getValue("id"), thingyLayoutAction);
    }
    return thingyLayoutAction;
  }

  public ObjectPropertiesAction getObjectPropertiesAction() {
    if (objectPropertiesAction == null) {
      objectPropertiesAction = new ObjectPropertiesAction(editor);
      actions.put((String) objectPropertiesAction.getValue("id"), objectPropertiesAction);
    }
    return objectPropertiesAction;
  }

  /**
   * Builds the action only when Permissions.isPatternViewAllowed() returns true; otherwise the
   * getter returns null and registers nothing. While the field stays null, the permission is
   * checked again on every call until a check succeeds. After that, the cached instance is
   * returned without checking until clear resets the field. Callers must handle a null result.
   */
  public PatternViewAction getPatternViewAction() {
    if (patternViewAction == null) {
      patternViewAction = Permissions.isPatternViewAllowed() ? new PatternViewAction(editor) : null;
      // Skipping the put when the action was not allowed means this getter never stores a null
      // value in actions.
      if (patternViewAction != null) {
        actions.put((String) patternViewAction.getValue("id"), patternViewAction);
      }
    }
    return patternViewAction;
  }

  /**
   * Neither the study-guide toggle nor the book switch action is reset by clear.
   */
  public ToggleStudyguideAction getToggleStudyguideAction() {
    if (toggleStudyguideAction == null) {
      toggleStudyguideAction = new ToggleStudyguideAction(editor);
      actions.put((String) toggleStudyguideAction.getValue("id"), toggleStudyguideAction);
    }
    return toggleStudyguideAction;
  }

  public BookSwitchAction getBookSwitchAction() {
    if (bookSwitchAction == null) {
      bookSwitchAction = new BookSwitchAction(editor);
      actions.put((String) bookSwitchAction.getValue("id"), bookSwitchAction);
    }
    return bookSwitchAction;
  }

  /**
   * Cached in the field named insertImageAction, which is separate from the insertImage field used
   * by getInsertImage. The fill getters and the insert getters therefore return different objects,
   * and clear resets only the insert ones.
   */
  public FillImageAction getFillImageAction() {
    if (insertImageAction == null) {
      insertImageAction = new FillImageAction(editor);
      actions.put((String) insertImageAction.getValue("id"), insertImageAction);
    }
    return insertImageAction;
  }

  public FillAudioAction getFillAudioAction() {
    if (insertAudioAction == null) {
      insertAudioAction = new FillAudioAction(editor);
      actions.put((String) insertAudioAction.getValue("id"), insertAudioAction);
    }
    return insertAudioAction;
  }

  public FillVideoAction getFillVideoAction() {
    if (insertVideoAction == null) {
      insertVideoAction = new FillVideoAction(editor);
      actions.put((String) insertVideoAction.getValue("id"), insertVideoAction);
    }
    return insertVideoAction;
  }

  /**
   * Copy and paste of object properties are separate classes, neither of which clear resets.
   */
  public CopyObjectPropertiesAction getCopyProperties() {
    if (copyProperties == null) {
      copyProperties = new CopyObjectPropertiesAction(editor);
      actions.put((String) copyProperties.getValue("id"), copyProperties);
    }
    return copyProperties;
  }

  public PasteObjectPropertiesAction getPasteProperties() {
    if (pasteProperties == null) {
      pasteProperties = new PasteObjectPropertiesAction(editor);
      actions.put((String) pasteProperties.getValue("id"), pasteProperties);
    }
    return pasteProperties;
  }

  /**
   * FrontBackAction takes true here and false in getBackAction, and ForwardBackwardAction uses the
   * same true/false split for forward and backward. clear resets none of these four.
   */
  public FrontBackAction getFrontAction() {
    if (frontAction == null) {
      frontAction = new FrontBackAction(editor, true);
      actions.put((String) frontAction.getValue("id"), frontAction);
    }
    return frontAction;
  }

  public ForwardBackwardAction getForwardAction() {
    if (forwardAction == null) {
      forwardAction = new ForwardBackwardAction(editor, true);
      actions.put((String) forwardAction.getValue("id"), forwardAction);
    }
    return forwardAction;
  }

  public ForwardBackwardAction getBackwardAction() {
    if (backwardAction == null) {
      backwardAction = new ForwardBackwardAction(editor, false);
      actions.put((String) backwardAction.getValue("id"), backwardAction);
    }
    return backwardAction;
  }

  public FrontBackAction getBackAction() {
    if (backAction == null) {
      backAction = new FrontBackAction(editor, false);
      actions.put((String) backAction.getValue("id"), backAction);
    }
    return backAction;
  }

  /**
   * Reset by clear, unlike the front, back, forward and backward actions listed above it.
   */
  public AutofillChainAction getAutofillChainAction() {
    if (autofillChainAction == null) {
      autofillChainAction = new AutofillChainAction(editor);
      actions.put((String) autofillChainAction.getValue("id"), autofillChainAction);
    }
    return autofillChainAction;
  }

  public OpenFontDialogAction getOpenFontDialogAction() {
    if (openFontDialogAction == null) {
      openFontDialogAction = new OpenFontDialogAction(editor);
      actions.put((String) openFontDialogAction.getValue("id"), openFontDialogAction);
    }
    return openFontDialogAction;
  }

  public OpenParagraphDialogAction getOpenParagraphDialogAction() {
    if (openParagraphDialogAction == null) {
      openParagraphDialogAction = new OpenParagraphDialogAction(editor);
      actions.put((String) openParagraphDialogAction.getValue("id"), openParagraphDialogAction);
    }
    return openParagraphDialogAction;
  }

  /**
   * ShowMediaPlayerAction, like SaveBookAction, SaveAsAction, SaveAsDraftAction and PublishAction,
   * comes from this class's own package, so it needs no import.
   */
  public ShowMediaPlayerAction getShowMediaPlayerAction() {
    if (showMediaPlayerAction == null) {
      showMediaPlayerAction = new ShowMediaPlayerAction(editor);
      actions.put((String) showMediaPlayerAction.getValue("id"), showMediaPlayerAction);
    }
    return showMediaPlayerAction;
  }

  /**
   * Cached in the field showRuler, which clear does not reset.
   */
  public ShowRulerAction getShowRulerAction() {
    if (showRuler == null) {
      showRuler = new ShowRulerAction(editor);
      actions.put((String) showRuler.getValue("id"), showRuler);
    }
    return showRuler;
  }

  public EmptyTextboxesAction getEmptyTextboxesAction() {
    if (emptyTextboxesAction == null) {
      emptyTextboxesAction = new EmptyTextboxesAction(editor);
      actions.put((String) emptyTextboxesAction.getValue("id"), emptyTextboxesAction);
    }
    return emptyTextboxesAction;
  }

  /**
   * clear resets none of the getters from here to the end of the list: content key, book key, add
   * user, study links, key chain and page number.
   */
  public CreateContentKeyAction getCreateContentkey() {
    if (createContentkey == null) {
      createContentkey = new CreateContentKeyAction(editor);
      actions.put((String) createContentkey.getValue("id"), createContentkey);
    }
    return createContentkey;
  }

  /**
   * Passes null as the second constructor argument, so this action gets only the editor from this
   * manager.
   */
  public CreateBookKeyAction getCreateBookKey() {
    if (createBookKeyAction == null) {
      createBookKeyAction = new CreateBookKeyAction(editor, null);
      actions.put((String) createBookKeyAction.getValue("id"), createBookKeyAction);
    }
    return createBookKeyAction;
  }

  public AddUserAction getAddUser() {
    if (addUserAction == null) {
      addUserAction = new AddUserAction(editor);
      actions.put((String) addUserAction.getValue("id"), addUserAction);
    }
    return addUserAction;
  }

  public StudyLinkAction getStudyLink() {
    if (studyLink == null) {
      studyLink = new StudyLinkAction(editor);
      actions.put((String) studyLink.getValue("id"), studyLink);
    }
    return studyLink;
  }

  public DeleteStudyLinkAction getDeleteStudyLink() {
    if (deleteStudyLink == null) {
      deleteStudyLink = new DeleteStudyLinkAction(editor);
      actions.put((String) deleteStudyLink.getValue("id"), deleteStudyLink);
    }
    return deleteStudyLink;
  }

  public KeyChainAction getKeyChain() {
    if (keyChain == null) {
      keyChain = new KeyChainAction(editor);
      actions.put((String) keyChain.getValue("id"), keyChain);
    }
    return keyChain;
  }

  public InsertPageNumberAction getInsertPageNumber() {
    if (insertPageNumber == null) {
      insertPageNumber = new InsertPageNumberAction(editor);
      actions.put((String) insertPageNumber.getValue("id"), insertPageNumber);
    }
    return insertPageNumber;
  }

  /**
   * Sets a subset of the cached fields back to null, so their getters construct new instances on
   * the next call. Fields not assigned here keep their instances, for example saveAs, zoomAction,
   * the security and FS navigation actions, group and ungroup. The actions map is left as is, so
   * getAction still returns the earlier instances until a getter runs again and its put replaces
   * the entry under the same id.
   */
  public void clear() {
    newBook = null;
    openLibraryBrowser = null;
    saveBook = null;

    printActiveBook = null;

    publish = null;
    openMetadataDialog = null;
    undo = null;
    redo = null;
    cut = null;
    copy = null;
    paste = null;
    find = null;
    replace = null;
    optionsAction = null;
    selectAllAction = null;

    insertTextBox = null;
    insertImage = null;
    insertAudio = null;
    insertVideo = null;
    insertIdea = null;
    insertPage = null;
    insertPages = null;
    openKeywordDialog = null;
    openWeblinkDialog = null;
    deleteSelectedKeyword = null;
    deleteSelectedWeblink = null;
    deleteKeyword = null;
    // Reset even though the listener was never registered in actions, so the next
    // getInsertKeywordListener call creates a new listener.
    insertKeywordListener = null;

    fontBold = null;
    fontItalic = null;
    fontUndeline = null;
    centerAlign = null;
    rightAlign = null;
    justifyAlign = null;
    leftAlign = null;
    bullet = null;
    numbering = null;
    leftIndent = null;
    rightIndent = null;
    linkTextbox = null;
    unlinkTextbox = null;

    firstBookPage = null;
    prevBookPage = null;
    nextBookPage = null;
    lastBookPage = null;
    firstStudyGuidePage = null;
    prevStudyGuidePage = null;
    nextStudyGuidePage = null;
    lastStudyGuidePage = null;
    openImageEditor = null;

    about = null;
    appComment = null;
    help = null;
    thingyLayoutAction = null;
    objectPropertiesAction = null;
    // After this, the next getPatternViewAction call checks Permissions.isPatternViewAllowed()
    // again before building anything.
    patternViewAction = null;
    closeBook = null;
    autofillChainAction = null;
  }

  /**
   * Returns null for any id whose getter has not run yet, for the keyword listener, and for
   * pattern view when it was not allowed; it never creates an action on demand.
   */
  public Action getAction(String id) {
    return actions.get(id);
  }

  /**
   * Goes through the getters, so it also creates and registers the center, left and right
   * alignment actions if they do not exist yet. The justify action is not touched and keeps its
   * own enabled state.
   */
  public void setAlign(boolean enabled) {
    getCenterAlign().setEnabled(enabled);
    getLeftAlign().setEnabled(enabled);
    getRightAlign().setEnabled(enabled);
  }

}

/*
 * Specialises the media file chooser for audio. The title, icon and size-limit text come from the
 * locale bundle, and the offered MIME types are the audio list. Extensions are resolved in the
 * "audio" group, and after the base cancel handling the editor's selection change is processed
 * again.
 */
package sb.ui;

import java.util.List;

import javax.swing.ImageIcon;

import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class AudioFileChooser extends MediaFileChooser {

  public AudioFileChooser(Editor editor) {
    super(editor);
  }

  @Override
  protected String getTitle() {
    return LocaleBundle.loadText("sb.ui.AudioFileChooser.title");
  }

  @Override
  protected ImageIcon getMediaIcon() {
    return LocaleBundle.loadImageIcon("audio16");
  }

  @Override
  protected MimeType[] getMimeTypes() {
    List<MimeType> type = MimeType.getAudioTypes();
    MimeType[] array = new MimeType[type.size()];
    return type.toArray(array);
  }

  @Override
  protected void userCanceled() {
    super.userCanceled();
    editor.getSelectionProcessor().processSelectionChange();
  }

  @Override
  public String getFileSizeLimitText() {
    return LocaleBundle.loadText("audio.FileSize.Limit");
  }

  @Override
  protected MimeType getMimeType(String extn) {
    return MimeType.get(extn, "audio");
  }
}

package sb.exim;

/**
 * A specific exception returned when the file is determined to be corrupted.
 */
public class CorruptedFileException extends ImportException {

  public CorruptedFileException(String message) {
    super(message);
  }

  public CorruptedFileException(String message, Throwable e) {
    super(message, e);
  }
}

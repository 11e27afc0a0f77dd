package sb.exim;

/**
 * The import of SEF version 11, read as version 12 is.
 */
public class BookImportHandler11 extends BookImportHandler12 {

  @Override
  public int getVersion() {
    // Only the reported version differs from version 12.
    return 11;
  }
}

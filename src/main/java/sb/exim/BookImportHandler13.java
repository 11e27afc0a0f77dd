package sb.exim;

/**
 * The style of import that is used by SEF version 13.
 */
public class BookImportHandler13 extends BookImportHandlerImpl {

  public int getVersion() {
    return 13;
  }

  @Override
  protected ImportMapper createMapper() {
    return new ImportMapper13();
  }
}

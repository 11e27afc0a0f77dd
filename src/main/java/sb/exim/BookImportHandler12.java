/*
 * Reuses the version 13 import handler, reporting version 12 and supplying ImportMapper12.
 */
package sb.exim;

public class BookImportHandler12 extends BookImportHandler13 {

  @Override
  public int getVersion() {
    return 12;
  }

  @Override
  protected ImportMapper createMapper() {
    return new ImportMapper12();
  }
}

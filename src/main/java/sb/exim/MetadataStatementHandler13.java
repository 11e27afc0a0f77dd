/*
 * Handles version-13 files entirely with the inherited base rules.
 */
package sb.exim;

public class MetadataStatementHandler13 extends MetadataStatementHandlerImpl
{
  @Override
  public int getVersion()
  {
    return 13;
  }
}

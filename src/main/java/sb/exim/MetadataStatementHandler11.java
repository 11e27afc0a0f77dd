package sb.exim;

/**
 * Reads version 11 metadata, which names the layout the way version 12 does.
 */
public class MetadataStatementHandler11 extends MetadataStatementHandler12
{
  /**
   * Only the version number differs from the version 12 handler.
   */
  @Override
  public int getVersion()
  {
    return 11;
  }
}

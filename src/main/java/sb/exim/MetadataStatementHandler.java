/*
 * Statement handler contract for RDF metadata parsing: MetadataReader calls reset before each
 * parse, then postReadProcessing, then reads getMetadatas keyed by book code.
 */
package sb.exim;

import java.util.Map;

import org.openrdf.rio.StatementHandler;

import sb.model.BookMetadata;

public interface MetadataStatementHandler extends StatementHandler {
  int getVersion();

  String getFileVersion();

  void postReadProcessing();

  Map<String, BookMetadata> getMetadatas();

  void reset();

  boolean isReadOnly();

  void setReadOnly(boolean readOnly);

  void setSefBacked(boolean sefBacked);

  void setIgnoreInvalidLayout(boolean ignoreInvalidLayout);
}

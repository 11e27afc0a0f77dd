/*
 * Lists the kinds of layout; Layout stores one of them, defaulting to STANDARD.
 */
package sb.model;

public enum LayoutType {
  STANDARD,
  PDF,
  CAT_CUSTOM,
  CUSTOM;
}

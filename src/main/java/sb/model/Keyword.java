package sb.model;
public class Keyword extends TextItem {
}

package sb.model;
public class TextItem {
}

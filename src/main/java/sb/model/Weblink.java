package sb.model;
public class Weblink extends TextItem {
}

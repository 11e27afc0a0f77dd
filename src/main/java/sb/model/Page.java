package sb.model;
public class Page {
}

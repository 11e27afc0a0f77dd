package sb.model;
public class BookFont {
}

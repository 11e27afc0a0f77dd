package sb.model;
public interface BookPage {
}

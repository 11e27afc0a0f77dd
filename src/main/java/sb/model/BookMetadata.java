package sb.model;
public class BookMetadata {
}

package sb.model;
public class TextItemUpdater {
}

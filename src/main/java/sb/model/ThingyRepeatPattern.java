package sb.model;
public class ThingyRepeatPattern {
}

package sb.model;
public class ThingyMetadata {
}

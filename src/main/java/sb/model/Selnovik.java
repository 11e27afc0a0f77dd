package sb.model;
public class Selnovik {
}

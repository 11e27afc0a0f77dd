package sb.model;
public class Booklet {
}

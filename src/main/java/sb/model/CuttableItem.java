package sb.model;
public interface CuttableItem {
}

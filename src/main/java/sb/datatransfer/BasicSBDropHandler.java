package sb.datatransfer;

public class BasicSBDropHandler {
}

package sb.datatransfer.transferable;

public class BasicTransferable {
}

package sb.datatransfer.transferable;

public class ObjectTypeTransferable {
}

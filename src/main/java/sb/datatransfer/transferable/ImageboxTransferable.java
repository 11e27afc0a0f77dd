package sb.datatransfer.transferable;

public class ImageboxTransferable {
}

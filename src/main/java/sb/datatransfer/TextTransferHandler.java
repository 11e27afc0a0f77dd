package sb.datatransfer;

public class TextTransferHandler extends SBTransferHandler {
}

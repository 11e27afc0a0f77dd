package sb.datatransfer;

import javax.swing.TransferHandler;

public abstract class SBTransferHandler extends TransferHandler {
}

package sb.biz.print;

import sb.dao.DaoManager;

/**
 * Stores the manual duplex configuration found for a printer, read back by
 * <code>BookPrinter.retrieveManualDuplexParameters</code>.
 */
public class PrintDuplexSettings {

    public static void store(int config, String printerName) {
        boolean started = DaoManager.startTransaction();
        // The key is "DUPLEX:" plus the printer name, and the config is stored as decimal text.
        DaoManager.getSystemParameterDao().set("DUPLEX:" + printerName, String.valueOf(config));
        DaoManager.commitTransaction(started);
    }
}

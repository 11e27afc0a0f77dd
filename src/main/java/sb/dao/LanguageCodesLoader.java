/*
 * Fills language_code from its tab file with a two-column insert; skipInSimpleLoad is not
 * overridden, so the simple load inserts every row.
 */
package sb.dao;

import java.io.IOException;
import java.sql.SQLException;

import sb.util.db.Database;

/**
 * Loads the language code table from sb/dao/LanguageCodes.tab: code, name.
 */
public class LanguageCodesLoader extends TabFileLoader {

    public LanguageCodesLoader(Database database) {
        super(database, "language_code", "sb/dao/LanguageCodes.tab",
                "insert into language_code (lang_id, name) values (?, ?)");
    }

    public void loadSimple() throws IOException, SQLException {
        load(true);
    }
}

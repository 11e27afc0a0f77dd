package sb.dao;

import java.io.IOException;
import java.sql.SQLException;

import sb.util.db.Database;

/**
 * Loads the language index from sb/dao/LanguageIndex.tab: language code, country code, name type
 * (L the primary name, LA an alternate one), name. The simple load keeps the primary names only.
 */
public class LanguageIndexLoader extends TabFileLoader {

    public LanguageIndexLoader(Database database) {
        super(database, "language_index", "sb/dao/LanguageIndex.tab",
                "insert into language_index (lang_id, country_id, name_type, name) values (?, ?, ?, ?)");
    }

    public void loadSimple() throws IOException, SQLException {
        load(true);
    }

    @Override
    boolean skipInSimpleLoad(String[] row) {
        // Field 2 is the name type; every row that is not L is dropped, alternate names included.
        // A line with fewer than three fields throws here.
        return !"L".equals(row[2].trim());
    }
}

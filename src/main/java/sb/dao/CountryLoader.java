package sb.dao;

import java.io.IOException;
import java.sql.SQLException;

import sb.util.db.Database;

/**
 * Loads the country table from sb/dao/CountryCodes.tab: code, name, world area.
 */
public class CountryLoader extends TabFileLoader {

    public CountryLoader(Database database) {
        // The three columns of each line fill the three placeholders in order.
        super(database, "country", "sb/dao/CountryCodes.tab",
                "insert into country (country_id, name, area) values (?, ?, ?)");
    }

    public void loadSimple() throws IOException, SQLException {
        load(true);
    }
}

/*
 * Clears and reloads reference tables of countries, language codes and, optionally, a language
 * index, each handled by its own loader sharing one database. Both load methods first call delete,
 * which clears the tables in the reverse of the load order. The main method runs a full load
 * against the H2 database at the platform path inside one manual transaction.
 */
package sb.dao;

import java.sql.SQLException;

import org.apache.log4j.Logger;

import sb.util.Platform;
import sb.util.db.Database;
import sb.util.db.H2Database;

public class SILLoader {
    /**
     * When false, languageIndexLoader stays null, so every use of that field is guarded by this
     * flag.
     */
    private final boolean includeIndex;
    
    private final CountryLoader countryLoader;
    private final LanguageCodesLoader languageLoader;
    private LanguageIndexLoader languageIndexLoader;   
    
    public SILLoader(Database database) {
        this(database, true);
    }
    
    public SILLoader(Database database, boolean includeIndex) {
        this.includeIndex = includeIndex;
        
        countryLoader = new CountryLoader(database);
        languageLoader = new LanguageCodesLoader(database);
        if (includeIndex) {
            languageIndexLoader = new LanguageIndexLoader(database);
        }
    }
   
    public static void main(String[] args){
        // Only the first argument is checked: exactly "-noindex" skips the index, and anything
        // else or no argument includes it.
        boolean noIndex = args.length > 0 && args[0].equals("-noindex");
        
        Database db = new H2Database(Platform.getDatabasePath());
        Logger.getRootLogger().info("Importing SIL:" + db.getDbPath());
        db.openConnection();
        try {
            // With auto-commit off, the delete and all loads reach the database only at the commit
            // after loadFull.
            db.getConnection().setAutoCommit(false);
            db.getConnection().commit();
            SILLoader loader = new SILLoader(db, !noIndex);
            loader.loadFull();
            db.getConnection().commit();
            db.getConnection().close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public void loadFull() {
        // Deleting first keeps a rerun from adding the same rows twice.
        delete();
        try {
            countryLoader.loadFull();        
            languageLoader.loadFull();
            if (includeIndex) {
                languageIndexLoader.loadFull();
            }
        } catch (Exception e) {
            throw new DaoException(e);
        }
    }
    
    public void delete() {
        try {
            if (includeIndex) {
                languageIndexLoader.delete();
            }
            languageLoader.delete();
            countryLoader.delete();    
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
    
    /**
     * Same order and error wrapping as loadFull, but each loader's loadSimple is called instead.
     */
    public void loadSimple() {
        delete();
        try {
        countryLoader.loadSimple();        
        languageLoader.loadSimple();
        if (includeIndex) {
            languageIndexLoader.loadSimple();
        }
        } catch (Exception e) {
            throw new DaoException(e);
        }
    }
    

}

package sb.dao;

import java.util.List;

import sb.model.BookMetadata;
import sb.model.Selnovik;

/**
 * DAO for Selnovik entities keyed by Long id, with lookups by book code and by metadata.
 */
public interface SelnovikDao extends GenericDao<Selnovik, Long> {
    
    /**
     * Looks up the selnovik that matches the given metadata.
     */
    public Selnovik findByMetadata(BookMetadata md);

    /**
     * Determines whether selnovik record identified by given parameter exists
     * in the database.
     * @param id Selnovik id
     * @return True
     * @throws DaoException 
     */
    public boolean existsById(Long id) throws DaoException;
    
    /**
     * Determines whether selnovik record with identified by given parameter exists
     * in the database.
     * @param bookCode Selnovik code
     * @return True
     * @throws DaoException 
     */
    public boolean existsByBookCode(String bookCode) throws DaoException;
    
    /**
     * Determines whether selnovik record for given parameter exists in the database.
     * <b>Note:</b> This method uses JDBC to check for selnovik similarity.
     * @param md Selnovik metadata
     * @return True
     * @throws DaoException 
     */
    public boolean existsByMetadataJdbc(BookMetadata md) throws DaoException;
    
    /**
     * Finds selnovik by book code.
     * @param bookCode Selnovik code
     * @return Selnovik or null
     * @throws DaoException 
     */
    public Selnovik findByBookCode(String bookCode) throws DaoException;
    
    /**
     * Finds selnovik by book code with all the inner collections initialized.
     * @param bookCode Selnovik code
     * @return Selnovik or null
     * @throws DaoException 
     */
    public Selnovik findByBookCodeInitialized(String bookCode);
    
    /**
     * Finds selnovik by id with all the inner collections initialized.
     * @param id Selnovik id
     * @return Selnovik or null
     * @throws DaoException 
     */
    public Selnovik findByIdInitialized(Long id);
        
    /**
     * Returns excluded hashes for selnovik specified by book code parameter.
     * This list contains hashes of all the shape images and image boxes for
     * locking purposes.
     * @param bookCode Selnovik code
     */
    public List<String> getExcludedHashes(String bookCode);
}

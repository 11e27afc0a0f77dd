package sb.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import sb.model.BookMetadata;
import sb.model.LanguageInfo;
import sb.model.User;

/**
 * Metadata records are identified by a Long id. Lookups by string book code are separate methods.
 */
public interface BookMetadataDao extends GenericDao<BookMetadata, Long> {
	
	/**
	 * stamps lastSaved date if it is not yet set, then saves.  
	 * Use prior to commit to ensure that lastSaveDate is non-null.
	 */
	void stampAndSave(BookMetadata bm, User user);

	
	/**
	 * queries model and only returns char string (not full bm objects)
	 * @return char string list of collection names
	 */
	Set<String> findAllCollections();

	
	/**
	 * Find all BookMetadatas in the library. This is all BookMetadatas in the
	 * BookMetadata table which have selnovik entries.
	 * 
	 * @return all metadata with shellbooks
	 * @throws DaoException
	 */
	Collection<BookMetadata> findByLibrary() throws DaoException;
	
	
	/**
	 * Returns each language info used by a metadata record that has a Selnovik entry. The
	 * implementation selects distinct values, so each language appears once.
	 */
	Collection<LanguageInfo> findUsedLanguages();

	
	/**
	 * Find all BookMetadatas with the given owner code.
	 * 
	 * @param owner
	 *            Owner user
	 * @return BookMetadatas with the given owner
	 */
	Collection<BookMetadata> findByOwner(User owner);

	/**
	 * The genealogy builder treats a null result as meaning no record has this code. Callers
	 * should check for null before using the result.
	 */
	public BookMetadata findByBookCode(String code);

	/**
	 * Find all books that belong to a given shell.
	 * 
	 * @param primeBookCode
	 *            BookMetadata code
	 * @return books that belong to the given shell
	 * @throws DaoException
	 */
	public List<BookMetadata> findByShell(String primeBookCode)
			throws DaoException;

	
	/**
	 * find all BookMetadatas in a given collection.
	 * @param collectionName name of collection to find
	 * @return all BookMetadatas that belong to the given collection
	 * @throws DaoException
	 */
	Collection<BookMetadata> findByCollection(String collectionName)
			throws DaoException;

	
	/**
	 * Retrieves a {@link Collection} of {@link BookMetadata} records that are
	 * shells.  A shell is any record that has a primeBookMetadata record that
	 * references itself.
	 * 
	 * @return a {@link Collection} of {@link BookMetadata} shell records
	 * @throws DaoException
	 *             if there is a problem accessing the data
	 */
	Collection<BookMetadata> findPrime() throws DaoException;

	/**
	 * Returns whether a given book code exists in the database.
	 * 
	 * @param bookCode
	 *            book code that identifies a book
	 * @return whether the given book code already exists in the database
	 */
	boolean existsByBookCode(String bookCode);

	/**
	 * Fetches the titles of {@link BookMetadata}s that are associated with
	 * Shellbooks.
	 * 
	 * @return {@link Collection} of the titles of all {@link BookMetadata}s
	 */
	Collection<String> findAllTitles();

	/**
	 * Fetches a {@link BookMetadata} object and prepopulates all of its
	 * components so that a persistent {@link BookMetadata} object has no more
	 * uninitialized lazy-load fields.
	 * 
	 * @param bookMetadataCode
	 *            ID of the {@link BookMetadata} to be loaded
	 * @return the {@link BookMetadata} is all components have been loaded
	 * @throws DaoException
	 *             if there is a problem accessing the data
	 */
	BookMetadata load(Long bookMetadataCode) throws DaoException;

	/**
	 * Retrieves the {@link BookMetadata}s that descend directly from a given
	 * {@link BookMetadata}.
	 * 
	 * @param parentCode
	 *            unique code for the parent
	 * @return {@link Collection} of {@link BookMetadata} objects
	 */
	Collection<BookMetadata> findChildren(String parentCode);

	/**
	 * Builds a tree that represents the relationship of the {@link Selnovik}s
	 * that descend from a given {@link Selnovik}.
	 * 
	 * @param rootBookMetadataCode
	 *            code that identifies the root book metadata
	 * @return the tree for this {@link Selnovik}
	 */
	DefaultMutableTreeNode buildShellGenealogy(String rootBookMetadataCode);

	/**
	 * Finds all of the {@link BookMetadata} records that relate to a
	 * {@link Selnovik} and are in this library.
	 * 
	 * @param shell
	 *            the associated {@link BookMetadata}
	 * @return the collection of related {@link BookMetadata}s
	 */
	Collection<BookMetadata> getBookMetadatasInLibraryForShell(BookMetadata shell);

	/**
	 * Finds all of the {@link BookMetadata} records whose fields match any of
	 * the given parameterized values. The search can match any portion of
	 * any field.
	 * 
	 * @param searchMap
	 *            parameter names mapped to values
	 * @return list of matching records
	 */
	List<BookMetadata> findByStringMap(Map<String, String> searchMap);

	/**
	 * Finds all of the {@link BookMetadata} records whose field values match
	 * the given pattern. The search can match any portion of any field. If
	 * the pattern includes wildcard characters then these characters will
	 * work within the findAll search as well
	 * 
	 * @param searchPattern
	 *            pattern to match against all fields
	 * @param allFields
	 *            fields to include in the findAll (or union) search
	 * @return list of matching records
	 */
	List<BookMetadata> find(String searchPattern, Collection<String> allFields);
}

/*
 * Declares the key lookups that the rest of the program calls, including HibernateKeyDao's own
 * level lookups, which call through DaoManager.getKeyDao(). It covers filtering by user, type,
 * series and target, picking the best-ranked key, checking validity and expiry, searching by
 * target name, and storing keys only when no equivalent key exists. Methods named best return one
 * key or level, or null when nothing matches.
 */
package sb.dao;

import java.util.Date;
import java.util.List;

import sb.model.BookMetadata;
import sb.model.Key;
import sb.model.KeySeries;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.PageItem;
import sb.model.User;

public interface KeyDao extends GenericDao<Key, Long> {
    public List<Key> findByUser(User user);

    public List<Key> findByType(KeyType type);

    public List<Key> findExpiredByUserAndType(User user, KeyType type);

    public List<Key> findByUserAndType(User user, KeyType type);

    public Key findBestByUserAndType(User user, KeyType type);

    public List<Key> find(User user, KeyType type, KeySeries series);

    public Key findBestRegKey(User user);

    public List<Key> findAllValid();

    public List<Key> findExpiredTrialKeys(int daysSinceExpiration);

    public List<Key> findRegKeysByUser(User user);

    public Key findTrialKey(User user, KeySeries series);

    public Key findBySignature(String signature);

    public boolean hasValidKey(User user, KeyType keyType, Level minimumLevel, String targetCode);

    public boolean hasAssociationKey(User user, String legacyHashId);

    public Level findBestBookKeyLevel(User user, BookMetadata bm);

    public Level findBestBookKeyLevel(User user, BookMetadata bm, int minDepth);

    public Level findBestContentKeyLevel(User user, PageItem pageItem);

    /**
     * The overload without minDepth is the same search with depth 0, which applies no depth
     * filter.
     */
    public Key findBest(User user, KeyType type, String target);

    public Key findBest(User user, KeyType type, String target, int minDepth);

    public List<Key> searchByTargetName(String targetName);

    public List<Key> findByUserAndBookCode(User user, String bookCode, int minDepth);

    /**
     * Each key in the list is stored unless a stored key can substitute for it on the given date.
     */
    void refreshKeys(List<Key> keys, Date startDate);

    void refreshKey(Key key, Date startDate);

    boolean equivalentKeyExists(Key key, Date date);

    public List<Key> getAssociationKeys(User user, String legacyHashId);
}

/*
 * Answers licence-key questions against the Key table through Hibernate criteria and HQL: which
 * keys a user holds, which is best, whether one is still valid, and which have expired. Most
 * lookups combine optional equality filters with a date-window criterion built from today's date.
 * The best-key methods merge a user's own keys with global keys (those with no user), sort them
 * with one shared KeyComparator, and take the last element. The level lookups check association
 * keys first and fall back to the best ranked key. The refresh methods store a key only when no
 * stored book key can stand in for it.
 */
package sb.dao;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import sb.model.BookMetadata;
import sb.model.Key;
import sb.model.KeyComparator;
import sb.model.KeySeries;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.model.User;
import sb.util.DateUtil;

public class HibernateKeyDao extends GenericHibernateDao<Key,Long> implements KeyDao {
    /**
     * Shared ordering for every best-key search; those methods sort ascending with it and take the
     * last element, so the key ranked highest wins.
     */
    public static final KeyComparator COMPARATOR = new KeyComparator();

    /**
     * No type or series filter is passed, so this returns every key of the user that is valid
     * today.
     */
    public List<Key> findByUser(User user) {
        return find(user, null, null);
    }

    public Key findBySignature(String signature) {
        Criterion signatureCrit = Restrictions.eq("signature", signature);
        return findUniqueByCriteria(signatureCrit);
    }

    /**
     * A null minor version on the series adds no minor-version filter, so a key of any minor
     * version within the same major version and series can match.
     */
    @Override
    public Key findTrialKey(User user, KeySeries series) {
        Criterion typeCrit = Restrictions.eq("type", KeyType.TRIAL);
        Criterion userCrit = Restrictions.eq("user", user);
        Criterion majorVersionCrit = Restrictions.eq("series.majorVersion", series.getMajorVersion());
        Criterion minorVersionCrit = series.getMinorVersion() == null ? null : Restrictions.eq("series.minorVersion", series.getMinorVersion());
        Criterion seriesCrit = Restrictions.eq("series.series", series.getSeries());

        return findUniqueByCriteria(typeCrit, userCrit, majorVersionCrit, minorVersionCrit, seriesCrit);
    }

    /**
     * True when at least one key matches: it must belong to this user or to no user, have exactly
     * this type and target code, carry one of the levels that Level.getHigherLevels returns for
     * the minimum, and be valid today.
     */
    public boolean hasValidKey(User user, KeyType keyType, Level minimumLevel, String targetCode) {
        Criterion userCrit = orNull("user", Restrictions.eq("user", user));
        Criterion typeCrit = Restrictions.eq("type", keyType);
        Criterion levelCrit = Restrictions.in("level", Level.getHigherLevels(minimumLevel));
        Criterion targetCrit = Restrictions.eq("targetCode", targetCode);

        return !findByCriteria(userCrit, typeCrit, levelCrit, targetCrit, getValidDateCriterion()).isEmpty();
    }

    /**
     * Depth 0 adds no depth filter, so book keys of any depth count.
     */
    public Level findBestBookKeyLevel(User user, BookMetadata bm) {
        return findBestBookKeyLevel(user, bm, 0);
    }

    /**
     * A valid association key on the book's owner hash ranks above any book key and yields
     * BOOK_OWNER at once; otherwise the level of the best BOOK key for the book code is returned,
     * or null when there is none.
     */
    public Level findBestBookKeyLevel(User user, BookMetadata bm, int minDepth) {
        boolean hasAssociationKey = DaoManager.getKeyDao().hasAssociationKey(user, bm.getOwnerHashId());
        if (hasAssociationKey) {
            return Level.BOOK_OWNER;
        }

        Key bestBookKey = DaoManager.getKeyDao().findBest(user, KeyType.BOOK, bm.getBookCode(), minDepth);
        return bestBookKey == null ? null : bestBookKey.getLevel();
    }

    public Key findBest(User user, KeyType type, String targetCode) {
        return findBest(user, type, targetCode, 0);
    }

    /**
     * Each null argument leaves its criterion null. A user's own keys are merged with global keys;
     * with a null user only the first query runs, with no user restriction. Example: if the merged
     * list sorts as [k1, k2, k3], k3 is returned.
     */
    public Key findBest(User user, KeyType type, String targetCode, int minDepth) {
        Criterion userCrit = user == null ? null : Restrictions.eq("user", user);
        Criterion typeCrit = type == null ? null : Restrictions.eq("type", type);
        Criterion targetCrit = targetCode == null ? null : Restrictions.eq("targetCode", targetCode);
        Criterion depthCrit = getDepthCriteria(minDepth);

        List<Key> keys = findByCriteria(userCrit, typeCrit, targetCrit, depthCrit, getValidDateCriterion());
        // Global keys are stored with a null user, so the equality query above cannot return them
        // and they are fetched separately.
        if (user != null) {
            List<Key> commonKeys = findByCriteria(Restrictions.isNull("user"), typeCrit, targetCrit, depthCrit, getValidDateCriterion());
            keys.addAll(commonKeys);
        }

        Collections.sort(keys, COMPARATOR);

        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /**
     * Zero means no depth filter. Otherwise a key passes when its depth is at least minDepth or is
     * exactly -1; with minDepth 2, depths 3 and -1 pass and depth 1 does not.
     */
    private static Criterion getDepthCriteria(int minDepth) {
        return minDepth == 0 ? null : Restrictions.or(Restrictions.ge("depth", minDepth), Restrictions.eq("depth", -1));
    }

    /**
     * Unlike the find methods, no date criterion is applied, so keys that have expired or not yet
     * started are returned too. A null user restricts the result to global keys; a given user gets
     * both personal and global keys.
     */
    public List<Key> findByUserAndBookCode(User user, String bookCode, int minDepth) {
        Criterion depthCrit = getDepthCriteria(minDepth);
        Criterion userCrit;
        if (user == null) {
            userCrit = Restrictions.isNull("user");
        } else {
            userCrit = Restrictions.or(Restrictions.eq("user", user), Restrictions.isNull("user"));
        }
        return findByCriteria(userCrit, depthCrit, Restrictions.eq("type", KeyType.BOOK), Restrictions.eq("targetCode", bookCode));
    }

    /**
     * Matches in two ways: book keys whose target code is the code of a book whose title contains
     * the text, and content keys whose target code is a thingy's page item code where the thingy
     * name or its book's title contains the text. The distinct select returns a key that matches
     * both ways only once.
     */
    public List<Key> searchByTargetName(String targetName) {
        StringBuffer sql = new StringBuffer();
        sql.append("select distinct key from Key key where key in ");
        sql.append("(select bookkey from Key bookkey, BookMetadata book where bookkey.targetCode = book.bookCode and book.title like :targetName) ");
        sql.append(" or key in ");

        sql.append("(");
        sql.append("select contentkey from Key contentkey, Thingy thingy where contentkey.targetCode = thingy.pageItemCode");
        sql.append(" and ");
        sql.append("(");
        sql.append("thingy.name like :targetName");
        sql.append(" or ");
        sql.append("thingy.page.booklet.selnovik.bookMetadata.title like :targetName");
        sql.append(")");
        sql.append(")");

        Query query = getSession().createQuery(sql.toString());
        // The text is wrapped in % on both sides, so "atlas" becomes "%atlas%" and matches
        // anywhere in the name or title.
        query.setParameter("targetName", "%" + targetName + "%");
        return query.list();
    }

    /**
     * The owner check applies only to Thingy items. The fallback goes through
     * findBestByUserAndType, which throws IllegalArgumentException for a null user.
     */
    public Level findBestContentKeyLevel(User user, PageItem pageItem) {
        if (pageItem instanceof Thingy) {
            Thingy thingy = (Thingy) pageItem;
            boolean hasAssociationKey = DaoManager.getKeyDao().hasAssociationKey(user, thingy.getOwnerHashCode());
            if (hasAssociationKey) {
                return Level.CONTENT_OWNER;
            }
        }

        Key bestContentKey = DaoManager.getKeyDao().findBestByUserAndType(user, KeyType.CONTENT);
        return bestContentKey == null ? null : bestContentKey.getLevel();
    }

    public boolean hasAssociationKey(User user, String legacyHashId) {
        return !getAssociationKeys(user, legacyHashId).isEmpty();
    }

    /**
     * Association keys are matched by target code alone, with no type filter, and must be valid
     * today.
     */
    public List<Key> getAssociationKeys(User user, String legacyHashId) {
        Criterion userCrit = Restrictions.eq("user", user);
        Criterion hashIdCrit = Restrictions.eq("targetCode", legacyHashId);
        Criterion dateCrit = getValidDateCriterion();
        return findByCriteria(userCrit, hashIdCrit, dateCrit);
    }

    public List<Key> findByType(KeyType type) {
        return find(null, type, null);
    }

    /**
     * A key counts as expired when its end date is before today or its start date is after today.
     * A key with both dates null never matches, because SQL comparisons with null are never true.
     */
    public List<Key> findExpiredByUserAndType(User user, KeyType type) {
        Criterion userCrit = user == null ? null : Restrictions.eq("user", user);
        Criterion typeCrit = type == null ? null : Restrictions.eq("type", type);

        return findByCriteria(userCrit, typeCrit, getExpiredDateCriterion());
    }

    /**
     * No date filter is used, so expired trial and registration keys are included.
     */
    public List<Key> findRegKeysByUser(User user) {
        if (user == null) {
            throw new IllegalArgumentException("User cannot be null");
        }

        Criterion userCrit = Restrictions.eq("user", user);
        Criterion typeCrit = Restrictions.in("type", KeyType.getTrialAndRegTypes());

        return findByCriteria(userCrit, typeCrit);
    }

    /**
     * Registration and trial keys valid today are ranked, and the walk runs from the highest down.
     * Upgrade-level keys count only when a maker-level key is in the list. Example: sorted [basic,
     * upgrade] with no maker key skips the upgrade key and returns basic. If every key is an
     * upgrade and none is a maker, the result is null.
     */
    public Key findBestRegKey(User user) {
        Criterion userCrit = user == null ? null : Restrictions.eq("user", user);
        Criterion typeCrit = Restrictions.in("type", KeyType.getTrialAndRegTypes());

        List<Key> regKeys = findByCriteria(userCrit, typeCrit, getValidDateCriterion());
        Collections.sort(regKeys, COMPARATOR);

        if (regKeys.isEmpty()) {
            return null;

        } else {
            //upgrade keys only count when a personal key is present
            for (int i = regKeys.size() - 1; i >= 0; i--) {
                Key key = regKeys.get(i);

                // hasPersonal does not depend on the loop index, so when it is true the top-ranked
                // key is returned on the first pass.
                if (!key.getLevel().isUpgrade() || hasPersonal(regKeys)) {
                    return key;
                }
            }

            return null;
        }
    }

    /**
     * True as soon as any key in the list has a maker level; an empty list gives false.
     */
    public static boolean hasPersonal(List<Key> regKeys) {
        for (Key key : regKeys) {
            if (key.getLevel().isMaker()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The user param must be non-null, the list will include entries for the specified user AND for global keys (user == null).
     *
     * @param user the user account holder
     * @param type the key type
     * @return keys
     */
    public List<Key> findByUserAndType(User user, KeyType type) {
        if (user == null || type == null) {
            throw new IllegalArgumentException("user and type must be non-null");
        }

        // The two lists cannot overlap, because the first holds only keys with this user and the
        // second only keys with no user. The result is not sorted.
        List<Key> keys = find(user, type, null);
        List<Key> commonKeys = find(type, null);
        keys.addAll(commonKeys);
        return keys;
    }

    public Key findBestByUserAndType(User user, KeyType type) {
        List<Key> keys = findByUserAndType(user, type);
        Collections.sort(keys, COMPARATOR);

        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /**
     * Returns only global keys (no user) that are valid today, optionally narrowed by type and
     * series.
     */
    public List<Key> find(KeyType type, KeySeries series) {
        Criterion userCrit = Restrictions.isNull("user");
        Criterion typeCrit = type == null ? null : Restrictions.eq("type", type);
        Criterion seriesCrit = series == null ? null : Restrictions.eq("series", series);

        return findByCriteria(userCrit, typeCrit, seriesCrit, getValidDateCriterion());
    }

    /**
     * The user param MAY BE null.  If the user is null, the result list will include keys that apply to all users.
     *
     * @param user   the user account holder
     * @param type   the key type (may be null)
     * @param series the key series
     * @return list of keys
     */
    public List<Key> find(User user, KeyType type, KeySeries series) {
        Criterion userCrit = user == null ? null : Restrictions.eq("user", user);
        Criterion typeCrit = type == null ? null : Restrictions.eq("type", type);
        Criterion seriesCrit = series == null ? null : Restrictions.eq("series", series);

        return findByCriteria(userCrit, typeCrit, seriesCrit, getValidDateCriterion());
    }

    /**
     * Today is recomputed on every call. A null end or start date leaves that side open. Because
     * both comparisons are inclusive, a key whose end date is today is still valid today.
     */
    private static Criterion getValidDateCriterion() {
        Date today = DateUtil.stripTime(new Date(System.currentTimeMillis()));
        Criterion endDateCrit = orNull("endDate", Restrictions.ge("endDate", today));
        Criterion startCrit = orNull("startDate", Restrictions.le("startDate", today));
        return Restrictions.and(endDateCrit, startCrit);
    }

    private static Criterion getExpiredDateCriterion() {
        // This is the opposite of the valid window for keys whose dates are both set; a null date
        // on either side can never satisfy its half.
        Date today = DateUtil.stripTime(new Date(System.currentTimeMillis()));
        Criterion endDateCrit = Restrictions.lt("endDate", today);
        Criterion startCrit = Restrictions.gt("startDate", today);
        return Restrictions.or(endDateCrit, startCrit);
    }

    /**
     * Matches rows where the property is null or where the given criterion holds.
     */
    private static Criterion orNull(String name, Criterion crit) {
        return Restrictions.or(Restrictions.isNull(name), crit);
    }

    public List<Key> findAllValid() {
        return findByCriteria(getValidDateCriterion());
    }

    public List<Key> findExpiredTrialKeys(int daysSinceExpiration) {
        // Check expirations for the specified day.
        // Zero = today, 1 = yesterday, 2 = 2 days ago, etc.

        Calendar calendar = DateUtil.getCalendarDate(new Date(System.currentTimeMillis()));
        // With daysSinceExpiration 0, the window runs from 30 days before now to 29 days before
        // now; with 2, from 32 to 31 days back. Both bounds are inclusive, so a start date exactly
        // on a boundary instant matches.
        calendar.add(Calendar.DAY_OF_MONTH, -(30 + daysSinceExpiration));
        Date intervalStart = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date intervalEnd = calendar.getTime();

        // The type is compared against the enum constant named by its fully qualified path inside
        // the HQL string.
        String hql = "from Key key where key.type = sb.model.KeyType.TRIAL and "
                + "key.startDate >= :intervalStart and key.startDate <= :intervalEnd";

        Query query = getSession().createQuery(hql);
        query.setParameter("intervalStart", intervalStart);
        query.setParameter("intervalEnd", intervalEnd);
        return query.list();
    }

    /**
     * Each key is handled separately, so a key is persisted only if no equivalent existed when its
     * own turn came.
     */
    public void refreshKeys(List<Key> keys, Date startDate) {
        for (Key key : keys) {
            refreshKey(key, startDate);
        }
    }

    /**
     * The key is persisted through the DAO from DaoManager, and only when no stored key can
     * substitute for it on the given date.
     */
    public void refreshKey(Key key, Date startDate) {
        if (!equivalentKeyExists(key, startDate)) {
            DaoManager.getKeyDao().makePersistent(key);
        }
    }

    public boolean equivalentKeyExists(Key key, Date date) {
        // Candidates are BOOK keys for the key's user or for no user that have the same target
        // code, any depth, and no date filter; which of them qualifies is left to
        // canSubstituteFor.
        List<Key> curKeys = findByUserAndBookCode(key.getUser(), key.getTargetCode(), 0);
        for (Key curKey : curKeys) {
            if (curKey.canSubstituteFor(key, date)) {
                return true;
            }
        }
        return false;
    }

}

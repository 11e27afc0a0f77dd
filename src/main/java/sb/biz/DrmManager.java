/*
 * Answers read, edit, ownership and markup permission questions about books and page items for one
 * current user held in static state. Key levels come from the key DAO inside DaoManager
 * transactions and are cached. Book levels are cached per BookMetadata and found by walking up the
 * parent-book chain. Content levels are cached per book and per prime page item code. Changing the
 * user clears both caches, and clearCache(bm) drops a single book.
 */
package sb.biz;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.DefaultPageItem;
import sb.model.Key;
import sb.model.Level;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Thingy;
import sb.model.User;

public class DrmManager {
    /**
     * Null values are stored, and lookups test containsKey, so a book with no key is not queried
     * again.
     */
    private static Map<BookMetadata, Level> bookKeyLevels = new HashMap<BookMetadata, Level>();
    private static Map<BookMetadata, Map<String, Level>> contentKeyLevelsByBook =
            new HashMap<BookMetadata, Map<String, Level>>();
    private static SelnovikUser user;

    public static void setUser(SelnovikUser user) {
        // Compares by reference, so passing the same user object keeps the caches.
        if (DrmManager.user != user) {
            DrmManager.user = user;
            clearCache();
        }
    }

    public static void clearCache() {
        bookKeyLevels.clear();
        contentKeyLevelsByBook.clear();
    }

    public static void clearCache(BookMetadata bm) {
        bookKeyLevels.remove(bm);
        contentKeyLevelsByBook.remove(bm);
    }

    private static SelnovikUser getUser() {
        return user;
    }

    /**
     * Depth 0 is the book itself, 1 its parent, and so on; the walk stops at the first level
     * found. Each parent is reloaded by id through the book metadata DAO. A null result is cached
     * as well. A null bookMetadata skips the walk and caches null.
     */
    public static Level getBookKeyLevel(BookMetadata bookMetadata) {
        if (!bookKeyLevels.containsKey(bookMetadata)) {
            boolean trxStarted = DaoManager.startTransaction();
            int depth = 0;
            Level level = null;

            // Traverse up the book hierarchy.
            BookMetadata curBookMetadata = bookMetadata;
            while (level == null && curBookMetadata != null) {
                level = DaoManager.getKeyDao().
                        findBestBookKeyLevel(getUser(), curBookMetadata,
                                             depth);
                BookMetadata parent =
                        curBookMetadata.getParentBookMetadata();
                curBookMetadata = parent == null ?
                        null :
                        DaoManager.getBookMetadataDao().findById(parent.getId());
                depth++;
            }
            DaoManager.commitTransaction(trxStarted);
            bookKeyLevels.put(bookMetadata, level);
        }
        return bookKeyLevels.get(bookMetadata);
    }

    /**
     * Returns a list of all book keys of the user, moving up the whole book
     * hierarchy.  Keys are in order of increasing depth.
     *
     * @param bookMetadata
     * @return List<Key>
     */
    public static List<Key> getBookKeys(BookMetadata bookMetadata) {
        // Collects the keys from every level, not only the nearest one, so the list can mix keys
        // for the book and for its ancestors.
        List<Key> keys = new LinkedList<Key>();

        boolean trxStarted = DaoManager.startTransaction();
        int depth = 0;

        // Traverse up the book hierarchy.
        BookMetadata curBookMetadata = bookMetadata;
        while (curBookMetadata != null) {
            List<Key> levelKeys = DaoManager.getKeyDao().
                    findByUserAndBookCode(getUser(),
                                          curBookMetadata.getBookCode(),
                                          depth);
            keys.addAll(levelKeys);
            BookMetadata parent = curBookMetadata.getParentBookMetadata();
            curBookMetadata = parent == null ?
                    null :
                    DaoManager.getBookMetadataDao().findById(parent.getId());
            depth++;
        }
        DaoManager.commitTransaction(trxStarted);

        return keys;
    }

    /**
     * Matches the key's target code against the book code at each level. For example, a key aimed
     * at the grandparent gives 2. A key that matches no level throws IllegalArgumentException.
     */
    public static int getBookDepthFromKey(BookMetadata bm, Key key) {
        int depth = 0;

        // Traverse up the book hierarchy.
        BookMetadata curMetadata = bm;
        while (curMetadata != null) {
            if (curMetadata.getBookCode().equals(key.getTargetCode())) {
                return depth;
            }

            boolean trxStarted = DaoManager.startTransaction();
            BookMetadata parent = curMetadata.getParentBookMetadata();
            DaoManager.commitTransaction(trxStarted);
            curMetadata = parent == null ?
                    null :
                    DaoManager.getBookMetadataDao().findById(parent.getId());
            depth++;
        }

        throw new IllegalArgumentException("Key does not apply to this book");
    }

    public static boolean bookDrmAllows(BookMetadata bookMetadata, Level drmLevel) {
        // The key level is looked up, and cached, before the null check; a null book is always
        // allowed.
        Level bookKeyLevel = getBookKeyLevel(bookMetadata);
        return bookMetadata == null ? true :
                bookMetadata.isLevelAllowed(getUser(), bookKeyLevel, drmLevel);
    }

    /**
     * A null book counts as owned. Otherwise ownership means the current user's book key level
     * reaches BOOK_OWNER.
     */
    public static boolean hasOwnership(BookMetadata bm) {
        if (bm == null) {
            return true;
        }
        Level bookKeyLevel = getBookKeyLevel(bm);
        return bm.isLevelAllowed(getUser(), bookKeyLevel, Level.BOOK_OWNER);
    }

    /**
     * The key level comes from the same cache as the current-user variant; the user passed in is
     * given only to isLevelAllowed.
     */
    public static boolean hasOwnership(BookMetadata bm, User user) {
        if (bm == null) {
            return true;
        }
        Level bookKeyLevel = getBookKeyLevel(bm);
        return bm.isLevelAllowed(user, bookKeyLevel, Level.BOOK_OWNER);
    }

    public static boolean isEditable(BookMetadata bookMetadata) {
        Level bookKeyLevel = getBookKeyLevel(bookMetadata);
        return bookMetadata == null ? true :
                bookMetadata.isEditable(getUser(), bookKeyLevel);
    }

    public static boolean isEditable(Selnovik selnovik) {
        return selnovik == null ? true : isEditable(selnovik.getBookMetadata());
    }

    /**
     * Requires a non-null bm, unlike the editable checks.
     */
    public static boolean isReadable(BookMetadata bm) {
        return bm.isLevelAllowed(getUser(), getBookKeyLevel(bm),
                                 Level.BOOK_READ);
    }

    public static boolean isReadable(BookMetadata bm, User customer) {
        return bm.isLevelAllowed(customer, getBookKeyLevel(bm),
                                 Level.BOOK_READ);
    }

    public static boolean isEditable(Iterable<PageItem> pageItems) {
        for (PageItem pi : pageItems) {
            if (!isEditable(pi)) {
                return false;

            }
        }
        return true;
    }

    /**
     * Is textbox markup allowed, i.e. are we allowed to change the texts style?
     *
     * @param pageItem
     * @return
     */
    public static boolean isTextboxMarkupAllowed(PageItem pageItem) {
        // Markup is allowed for a null item or an editable item. Otherwise it is allowed only when
        // the item belongs to an unpublished book that the current user owns.
        if (pageItem == null) {
            return true;
        }
        if (isEditable(pageItem)) {
            return true;
        }
        Selnovik book = pageItem.getBook();
        return book == null ? false :
                !book.isPublished() &&
                        DrmManager.hasOwnership(book.getBookMetadata());
    }

    /**
     * The global editing permission is checked first and overrides everything, including null
     * items. Items without a book count as editable, full book access skips the key lookups, and
     * otherwise the item decides using both key levels.
     */
    public static boolean isEditable(PageItem pageItem) {
        if (!Permissions.isBookEditingAllowed()) {
            return false;
        }
        if (pageItem == null || pageItem.getBook() == null) {
            return true;
        }
        if (Permissions.isFullAccessToBookAllowed()) {
            return true;
        }

        BookMetadata bm = pageItem.getBook().getBookMetadata();
        Level contentKeyLevel = getContentKeyLevel(pageItem);
        Level bookKeyLevel = getBookKeyLevel(bm);
        return pageItem.isEditable(getUser(), contentKeyLevel, bookKeyLevel);
    }

    /**
     * Anything other than a Thingy counts as owned. A Thingy must also be a DefaultPageItem for
     * the cast to succeed. Items without a book pass null for both the book and the content key
     * level.
     */
    public static boolean hasOwnership(PageItem pageItem) {
        if (!(pageItem instanceof Thingy)) {
            return true;
        }
        if (Permissions.isFullAccessToBookAllowed()) {
            return true;
        }
        DefaultPageItem thingy = (DefaultPageItem) pageItem;
        Selnovik book = pageItem.getBook();

        Level bookKeyLevel = null;
        if (book != null) {
            bookKeyLevel = getBookKeyLevel(book.getBookMetadata());
        }
        return thingy.isLevelAllowed(getUser(), getContentKeyLevel(pageItem),
                                     bookKeyLevel, Level.CONTENT_OWNER);
    }

    /**
     * Items sharing a prime page item code share one cached lookup within a book. Items without a
     * book return null without touching the cache.
     */
    public static Level getContentKeyLevel(PageItem pageItem) {
        if (pageItem.getBook() == null) {
            return null;
        }
        BookMetadata bookMetadata = pageItem.getBook().getBookMetadata();
        // Creates the per-book map on first use, so the get below always finds one.
        if (!contentKeyLevelsByBook.containsKey(bookMetadata)) {
            Map<String, Level> levels = new HashMap<String, Level>();
            contentKeyLevelsByBook.put(bookMetadata, levels);
        }
        String primeThingyCode = pageItem.getPrimePageItemCode();
        Map<String, Level> contentKeyLevels =
                contentKeyLevelsByBook.get(bookMetadata);
        if (!contentKeyLevels.containsKey(primeThingyCode)) {
            boolean trxStarted = DaoManager.startTransaction();
            Level bestKey =
                    DaoManager.getKeyDao().
                            findBestContentKeyLevel(getUser(), pageItem);
            DaoManager.commitTransaction(trxStarted);
            // Stores a null result as well, so an item with no content key is not queried again.
            contentKeyLevels.put(primeThingyCode, bestKey);
        }
        return contentKeyLevels.get(primeThingyCode);
    }

    /**
     * Are all the page items in this collection editable?
     *
     * @param pageItems
     * @return
     */
    public static boolean isAllObjectsEditable(Iterable<PageItem> pageItems) {
        // Stops at the first item that is not editable; an empty collection gives true.
        for (PageItem pageItem : pageItems) {
            if (!isEditable(pageItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Are all the page items in this collection owned by the current user?
     *
     * @param pageItems
     * @return
     */
    public static boolean isOwned(Iterable<PageItem> pageItems) {
        // Stops at the first item not owned; an empty collection gives true.
        for (PageItem pageItem : pageItems) {
            if (!hasOwnership(pageItem)) {
                return false;
            }
        }
        return true;
    }
}

package sb.model;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.MapKey;

import sb.util.IdGen;

/**
 * A user of the program: besides the parameters of {@link User} it keeps the recent open books,
 * the library browser columns, the languages the user picked and the tabletop page.
 */
@Entity
@DiscriminatorValue("S")
public class SelnovikUser extends User {

    /**
     * The hints a user can switch off ("do not show again"); each one is the bit of its ordinal
     * in the "do_not_show_again_flags" parameter, so new values go at the end.
     */
    public enum Education {
        /**
         * Reordering or removing a value shifts the bit of every later value, so stored flags
         * would switch off other hints.
         */
        LINKS_BREAKAGE,
        MUST_USE_OBJECT_UPDATING,
        NOT_OWNED_BOOKS,
        PUBLISHED_BOOKS,
        BOOK_SAVING,
        RTF_PASTE,
        AUTO_UPDATE,
        QT_NOT_FOUND,
        INCOMPATIBLE_IMAGE,
        TOO_BIG_SHEET
    }

    /**
     * addRob trims the recent list to this many entries; the oldest ones fall off the end.
     */
    private static final int MAX_ROBS = 20;

    /** recent open books, newest first, by book code */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "user_rob", joinColumns = @JoinColumn(name = "user_id"))
    @IndexColumn(name = "idx")
    @Column(name = "book_code")
    private List<String> robs = new LinkedList<String>();

    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "user_column", joinColumns = @JoinColumn(name = "user_id"))
    @MapKey(columns = @Column(name = "name"))
    private Map<String, ColumnSetting> columnSettings = new HashMap<String, ColumnSetting>();

    /**
     * No cascade: the language infos are not saved or deleted with the user.
     */
    @ManyToMany
    @JoinTable(name = "user_language_info", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "language_info_id"))
    private Set<LanguageInfo> languageInfos = new HashSet<LanguageInfo>();

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "tabletop_page_id")
    private Page tabletopPage;

    protected SelnovikUser() {
    }

    public SelnovikUser(String userCode) {
        super(userCode);
        // A new user starts with an empty content page numbered 0. The cascade saves and deletes
        // it together with the user.
        tabletopPage = new Page(IdGen.page(), PageType.CONTENT_PAGE, 0);
    }

    /**
     * Sets the parameters the program reads without a default of its own.
     */
    public void defaultUserParms() {
        // "0" means no hint has been switched off yet.
        setParameter("do_not_show_again_flags", "0");
        setParameter("metric", "N");
        setParameter("number_of_pages", "8");
        setParameter("common_margin", "Y");
        setParameter("top_margin", "0.5");
        setParameter("bottom_margin", "0.5");
        setParameter("inside_margin", "0.5");
        setParameter("outside_margin", "0.5");
        setParameter("new_book_mode", "new_book_mode_standard");
    }

    /**
     * The owner hash of an owner id: the hex SHA-1 of its UTF-8 bytes.
     */
    public static String generateOwnerHash(String ownerId) {
        try {
            // Every Java platform has SHA-1 and UTF-8, so the catches only wrap checked
            // exceptions. A null ownerId throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(ownerId.getBytes("UTF-8"));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                // "%02x" keeps the leading zero and treats bytes as unsigned: 0x0a gives "0a" and
                // -1 gives "ff". The 20 digest bytes become 40 hex characters.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is the live mapped list, so changes made through it are saved with the user.
     */
    public List<String> getRobs() {
        return robs;
    }

    /** Puts the book first in the recent list, keeping at most MAX_ROBS entries. */
    public void addRob(String bookCode) {
        // Removing first means a reopened book moves to the front instead of being listed twice.
        robs.remove(bookCode);
        robs.add(0, bookCode);
        // A loop rather than a single removal, so that a list loaded longer than the limit is also
        // cut back.
        while (robs.size() > MAX_ROBS) {
            robs.remove(robs.size() - 1);
        }
    }

    public void removeRob(String bookCode) {
        robs.remove(bookCode);
    }

    public Map<String, ColumnSetting> getColumnSettings() {
        return columnSettings;
    }

    public Set<LanguageInfo> getLanguageInfos() {
        return languageInfos;
    }

    public void addLanguageInfo(LanguageInfo info) {
        languageInfos.add(info);
    }

    public Page getTabletopPage() {
        return tabletopPage;
    }
}

package sb.ui.editor;

import javax.swing.Icon;

import sb.biz.DrmManager;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.util.bundle.LocaleBundle;

/**
 * BookLabel class
 * 
 * Describes the book with brief information, used in various places as GUI
 * element
 * 
 * Contains metadata about book and user status
 * 
 */
public class BookLabel {

    /**
     * Book is published and available.
     */
    public static final Icon publishedBook = LocaleBundle.loadImageIcon("sb.ui.editor.publishedBook");
    /**
     * Book is not published and can be edited.
     */
    public static final Icon unpublishedBook = LocaleBundle.loadImageIcon("sb.ui.editor.unpublishedBook");
    /**
     * Book is published but not available.
     */
    public static final Icon publishedBookX = LocaleBundle.loadImageIcon("sb.ui.editor.publishedOriginalBookX");
    /**
     * Book is not published and cannot be edited by the user.
     */
    public static final Icon readOnlyBook = LocaleBundle.loadImageIcon("sb.ui.editor.readOnlyBook");
    /**
     * Book is not published and is a proof copy of another book.
     */
    public static final Icon draft = LocaleBundle.loadImageIcon("draft");
    private final BookMetadata bm;
    private final Icon icon;
    private final boolean available;

    /**
     * Picks exactly one icon. Published wins over everything, so a published book shows only as
     * available or not; for unpublished books a proof copy shows as draft whether or not readOnly
     * is set.
     */
    public BookLabel(BookMetadata bm, boolean readOnly, boolean available) {
        this.bm = bm;
        this.available = available;
        if (bm.isPublished()) {
            if (available) {
                icon = publishedBook;
            } else {
                icon = publishedBookX;
            }
        } else {
            if (bm.getProofOf() != null) {
                icon = draft;
            } else {
                if (readOnly) {
                    icon = readOnlyBook;
                } else {
                    icon = unpublishedBook;
                }
            }
        }
    }

    public BookMetadata getBm() {
        return bm;
    }

    public String getTitle() {
        return bm.getTitle();
    }

    public boolean isAvailable() {
        return available;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Equality rests on the metadata alone, so two labels for the same book match even when their
     * icon or availability differ. hashCode is not overridden, so labels should not be used as
     * hash keys.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BookLabel)) {
            return false;
        }

        BookLabel compare = (BookLabel) o;
        return bm.equals(compare.getBm());
    }

    /**
     * Tricky factory method.
     * 
     * This method executes a slow database-based check of whether the book is
     * in the library. Calling this method may slow down some user
     * interactions
     * 
     * @param metadata
     * @param user
     * @return BookLabel
     */
    public static BookLabel create(BookMetadata metadata, SelnovikUser user) {
        // This database lookup runs on every call; in loops over many books, use fastCreate with a
        // precomputed status.
        boolean inLibrary = DaoManager.getBookDao().existsByMetadataJdbc(metadata);
        boolean readOnly = isReadOnly(metadata, user);
        return new BookLabel(metadata, readOnly, inLibrary);
    }

    /**
     * A book already opened as a selnovik counts as available, so no library lookup is made.
     */
    public static BookLabel create(Selnovik selnovik, SelnovikUser user) {
        boolean readOnly = isReadOnly(selnovik.getBookMetadata(), user);
        return new BookLabel(selnovik.getBookMetadata(), readOnly, true);
    }

    /**
     * This method skips time consuming checks.
     * 
     * One should compute inLibrary status outside of this method. The readOnly
     * status is computed here.
     * 
     * @param metadata , not null
     * @param inLibrary
     * @param user , not null
     * @return BookLabel
     */
    public static BookLabel fastCreate(BookMetadata metadata, boolean inLibrary, SelnovikUser user) {
        boolean readOnly = isReadOnly(metadata, user);
        return new BookLabel(metadata, readOnly, inLibrary);
    }

    /**
     * Sets the user on the shared DrmManager before asking, so the answer is for this user. The
     * user stays set after the call, which also affects later DrmManager checks elsewhere.
     */
    public static boolean isReadOnly(BookMetadata metadata, SelnovikUser user) {
        DrmManager.setUser(user);
        return !DrmManager.isEditable(metadata);
    }

}

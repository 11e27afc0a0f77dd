package sb.model;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * Repeats a thingy on the numbered pages from repeatStart to repeatEnd of a booklet: on all of
 * them, or on the odd or even ones only.
 */
@Entity
@Table(name = "thingy_repeat_pattern")
public class ThingyRepeatPattern {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "thingy_repeat_pattern_id")
    private Long id;

    /**
     * Saved with the pattern; a removed pattern leaves its thingy alone.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @JoinColumn(name = "thingy_id")
    private Thingy thingy;

    @ManyToOne
    @JoinColumn(name = "booklet_id")
    private Booklet booklet;

    @Column(name = "repeat_start", nullable = false)
    private int repeatStart;

    @Column(name = "repeat_end", nullable = false)
    private int repeatEnd;

    @Column(name = "repeat_type", length = 10)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.RepeatType"))
    private RepeatType repeatType = RepeatType.ALL;

    ThingyRepeatPattern() {
    }

    /**
     * A pattern repeating the thingy; the thingy is told of it.
     */
    public ThingyRepeatPattern(Thingy thingy) {
        this.thingy = thingy;
        thingy.setThingyRepeatPattern(this);
    }

    /**
     * A copy of the pattern's settings, thingy and booklet.
     */
    public ThingyRepeatPattern(ThingyRepeatPattern pattern) {
        this.thingy = pattern.getThingy();
        this.booklet = pattern.getBooklet();
        this.repeatStart = pattern.getRepeatStart();
        this.repeatEnd = pattern.getRepeatEnd();
        this.repeatType = pattern.getRepeatType();
    }

    public Long getId() {
        return id;
    }

    public Thingy getThingy() {
        return thingy;
    }

    public void setThingy(Thingy thingy) {
        this.thingy = thingy;
    }

    public Booklet getBooklet() {
        return booklet;
    }

    void setBooklet(Booklet booklet) {
        this.booklet = booklet;
    }

    public Selnovik getBook() {
        return booklet == null ? null : booklet.getSelnoVik();
    }

    public int getRepeatStart() {
        return repeatStart;
    }

    public void setRepeatStart(int repeatStart) {
        this.repeatStart = repeatStart;
        setDirty();
    }

    public int getRepeatEnd() {
        return repeatEnd;
    }

    public void setRepeatEnd(int repeatEnd) {
        this.repeatEnd = repeatEnd;
        setDirty();
    }

    public RepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(RepeatType repeatType) {
        this.repeatType = repeatType;
        setDirty();
    }

    /**
     * True if the thingy shows on the page: a numbered page of the pattern's booklet within the
     * range and of the pattern's parity.
     */
    public boolean isOnPage(Page page) {
        int number = page.getPageNumber();
        return page.getBooklet() == booklet && page.getPageType().isContentTypePage()
                && number >= repeatStart && number <= repeatEnd && repeatType.matches(number);
    }

    /**
     * The pages the thingy shows on, in booklet order.
     */
    public Set<Page> getPages() {
        Set<Page> pages = new LinkedHashSet<Page>();
        if (booklet != null) {
            for (Page page : booklet.getContentTypePages()) {
                if (isOnPage(page)) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    private void setDirty() {
        if (getBook() != null) {
            getBook().setDirty();
        }
    }
}

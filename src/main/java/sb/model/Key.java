package sb.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * A key grants a level of rights on a target (a book code, a page item code, an owner hash or a
 * user code) to one user, or to every user when it has none.
 */
@Entity
@Table(name = "sb_key")
public class Key {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "key_id")
    private Long id;

    @Column(name = "type", nullable = false, length = 30)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.KeyType"))
    private KeyType type;

    @Column(name = "level", nullable = false, length = 30)
    @Type(type = "sb.dao.EnumUserType", parameters = @Parameter(name = "enumClassName", value = "sb.model.Level"))
    private Level level;

    @Column(name = "target_code")
    private String targetCode;

    /** null: the key applies to every user */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "start_date")
    @Temporal(TemporalType.DATE)
    private Date startDate;

    @Column(name = "end_date")
    @Temporal(TemporalType.DATE)
    private Date endDate;

    /** How many generations of derived books the key reaches; -1 is unlimited. */
    @Column(name = "depth", nullable = false)
    private int depth = -1;

    @Column(name = "signature", length = 4000)
    private String signature;

    @Embedded
    private KeySeries series;

    public Key() {
    }

    /**
     * Depth stays -1 (unlimited) and no dates are set, so the key is valid on any date.
     */
    public Key(KeyType type, Level level, String targetCode, User user) {
        this.type = type;
        this.level = level;
        this.targetCode = targetCode;
        this.user = user;
    }

    /**
     * Whether this key grants at least what the given key grants on the given date: same type,
     * target and user, a level not lower, valid on the date, lasting as long and reaching as deep.
     */
    public boolean canSubstituteFor(Key other, Date date) {
        // Users match by user code; two every-user keys (null user) match each other. Level types
        // must match before levels are compared.
        if (type != other.type || !equal(targetCode, other.targetCode) || !equal(user == null ? null : user.getUserCode(), other.user == null ? null : other.user.getUserCode())
                || level.getLevelType() != other.level.getLevelType() || level.isLowerThan(other.level)) {
            return false;
        }
        // A null start or end date leaves that side open.
        if ((startDate != null && startDate.after(date)) || (endDate != null && endDate.before(date))) {
            return false;
        }
        // A key that ends can never replace one that does not; ending earlier than the other also
        // fails.
        if (endDate != null && (other.endDate == null || endDate.before(other.endDate))) {
            return false;
        }
        // Example: depth -1 replaces any depth; depth 3 replaces 2 or 3 but not 4 or -1.
        return depth == -1 || (other.depth != -1 && depth >= other.depth);
    }

    /**
     * Null-safe: two nulls are equal.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public KeyType getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public String getTargetCode() {
        return targetCode;
    }

    public void setTargetCode(String targetCode) {
        this.targetCode = targetCode;
    }

    public User getUser() {
        return user;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}

package sb.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The product series and version a key was issued for.
 */
@Embeddable
public class KeySeries {

    /**
     * Embedded in Key, so these columns live in the sb_key table; all may be null.
     */
    @Column(name = "series")
    private String series;

    @Column(name = "major_version")
    private Integer majorVersion;

    /** A null minor version matches every minor version. */
    @Column(name = "minor_version")
    private Integer minorVersion;

    public String getSeries() {
        return series;
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }

    public Integer getMinorVersion() {
        return minorVersion;
    }
}

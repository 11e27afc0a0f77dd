/*
 * Holds one version record (major version, build number, release date, description and label) that
 * can be compared, hashed and serialized. Equality uses major version, build number and date;
 * hashing uses build number and date only, so equal records still hash alike; ordering uses build
 * number, then date.
 */
package sb.util.updates;

import java.io.Serializable;
import java.util.Date;

public class ApplicationVersion implements Comparable<ApplicationVersion>, Serializable {

    protected int majorVersion;

    protected int buildNumber;

    protected Date date;

    protected String description;

    /**
     * Label shown by toString; it stays "Undefined" until setVersion is called.
     */
    protected String version = "Undefined";


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApplicationVersion that = (ApplicationVersion) o;
        if (majorVersion != that.majorVersion) {
            return false;
        }
        if (buildNumber != that.buildNumber) {
            return false;
        }
        return date == null ? that.date == null : date.equals(that.date);
    }

    @Override
    public int hashCode() {
        int result;
        // Result is 31 * buildNumber + date hash, with a null date counting as 0; build 5 with no
        // date gives 155.
        result = buildNumber;
        result = 31 * result + (date == null ? 0 : date.hashCode());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The hash is printed in base 16, so build 5 with no date appears as
        // ApplicationVersion@9b.
        sb.append("ApplicationVersion").append("@").append(Integer.toString(hashCode(), 16));
        sb.append("{version=").append(version);
        sb.append('}');
        return sb.toString();
    }

    public int compareTo(ApplicationVersion o) {
        if (o == null) {
            return 1;
        }
        // A higher build number sorts later whatever the dates; major version plays no part in
        // ordering.
        if (o.buildNumber < buildNumber) {
            return 1;
        } else if (o.buildNumber > buildNumber) {
            return -1;
        } else {
            // On equal build numbers, a null date sorts before any set date, and two null dates
            // compare equal.
            return date == null ? (o.date == null ? 0 : -1) : (o.date == null ? 1 : date.compareTo(o.date));
        }
    }
}

package sb.biz;

/**
 * Holds the copyright properties copied from one object so they can be pasted
 * into others.
 */
public class SecurityProperties {
    /**
     * Created once when the class loads and shared by every caller of getInstance, so each set
     * replaces what an earlier copy stored.
     */
    private static final SecurityProperties instance = new SecurityProperties();

    /**
     * Every field starts null, so paste code reads null for anything never copied.
     */
    private String copyrightHolderName;
    private String address;
    private String email;
    private String url;
    private String publishingDate;
    private String description;

    public static SecurityProperties getInstance() {
        return instance;
    }

    public String getCopyrightHolderName() {
        return copyrightHolderName;
    }

    public void setCopyrightHolderName(String copyrightHolderName) {
        this.copyrightHolderName = copyrightHolderName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublishingDate() {
        return publishingDate;
    }

    public void setPublishingDate(String publishingDate) {
        this.publishingDate = publishingDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

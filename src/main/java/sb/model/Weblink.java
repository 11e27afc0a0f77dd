package sb.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A web link of a book: a marked word leading to a URL. Web links are told apart by their word.
 */
@Entity
@DiscriminatorValue("WL")
public class Weblink extends TextItem {

    @Column(name = "url", length = 2000)
    private String url;

    Weblink() {
    }

    public Weblink(Selnovik book, String name) {
        super(book, name);
    }

    /**
     * A copy of the given web link.
     */
    public Weblink(Weblink weblink) {
        this(weblink, weblink.getName());
    }

    /**
     * A copy of the given web link under another name.
     */
    public Weblink(Weblink weblink, String name) {
        super(weblink.getBook(), name);
        weblink.copyFieldsTo(this);
        this.url = weblink.getUrl();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A copy belonging to the given book.
     */
    public Weblink createCopy(Selnovik book) {
        Weblink copy = new Weblink(this);
        copy.setBook(book);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Weblink && getText() != null && getText().equals(((Weblink) other).getText());
    }

    @Override
    public int hashCode() {
        return getText() == null ? 0 : getText().hashCode();
    }
}

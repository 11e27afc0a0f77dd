/*
 * Stores one font name in book_font with a generated id; instances compare and hash by font name
 * only.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.validator.NotNull;

/**
 * A font family used in a book's text.
 */
@Entity
@Table(name = "book_font")
public class BookFont {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "book_font_id")
    private Long id;

    @Column(name = "font_name", nullable = false)
    @NotNull
    private String fontName;

    /**
     * No-argument constructor through which JPA builds loaded rows.
     */
    BookFont() {
    }

    public BookFont(String fontName) {
        this.fontName = fontName;
    }

    public String getFontName() {
        return fontName;
    }

    @Override
    public boolean equals(Object other) {
        // The id is not compared, so an unsaved font equals a stored one with the same name;
        // hashCode uses the same field to stay consistent.
        return other instanceof BookFont && fontName != null && fontName.equals(((BookFont) other).getFontName());
    }

    @Override
    public int hashCode() {
        return fontName == null ? 0 : fontName.hashCode();
    }
}

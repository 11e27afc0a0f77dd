/*
 * Stores one interface language: country and language codes, a display name, and a default font
 * name and size, all set once by the public constructor.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An interface language the program knows, with the default font for it.
 */
@Entity
@Table(name = "locale")
public class Locale {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "locale_id")
    private Long id;

    @Column(name = "country", length = 10)
    private String country;

    /**
     * The language code is required; the country may be null.
     */
    @Column(name = "language", length = 10, nullable = false)
    private String language;

    @Column(name = "font_name")
    private String fontName;

    @Column(name = "font_size")
    private int fontSize;

    @Column(name = "name")
    private String name;

    /**
     * No-argument constructor for the persistence provider, which fills the fields from the row.
     */
    protected Locale() {
    }

    public Locale(String country, String language, String fontName, int fontSize, String name) {
        this.country = country;
        this.language = language;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.name = name;
    }
}

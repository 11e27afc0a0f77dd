/*
 * Aggregates a paper or media size as a persistent entity: a size label, a layout type, a binding,
 * width and height, a metric flag and four default margins. The class declares no setters, so each
 * field keeps its initializer default until it is filled in some other way, for example by the
 * persistence provider through the field annotations. Equality and hashing rely on the same five
 * attributes, so the two methods must change together. The string methods format the stored values
 * for display.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.Min;
import org.hibernate.validator.NotNull;

/**
 * Convenient aggregation and representation of the characteristics that define 
 * a paper or media size.
 */
@Entity
@Table(name = "layout")
public class Layout {
    
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "layout_id", nullable = false)
    private Long id;
    
    @Column(name = "book_size_label")
    private String bookSizeLabel = null;

    /**
     * Stored through a custom Hibernate user type that is told which enum to map. The field
     * defaults to STANDARD, and the validator rejects null.
     */
    @Column(name = "type", nullable = false)
    @Type(type="sb.dao.EnumUserType",
          parameters = {@Parameter(name="enumClassName",
                                   value = "sb.model.LayoutType")})
    @NotNull
    private LayoutType type = LayoutType.STANDARD;

    @Column(name = "binding", nullable = false)
    @Type(type="sb.dao.EnumUserType",
          parameters = {@Parameter(name="enumClassName",
                                   value = "sb.model.Binding")})
    @NotNull
    private Binding binding = Binding.SADDLE;
    
    @Column(name = "width", length = 24, nullable = false)
    @Min(0)
    private double width = 0.0f;

    @Column(name = "height", length = 24, nullable = false)
    @Min(0)
    private double height = 0.0f;

    /**
     * Only toString reads this flag, to print "metric" or "imperial". It takes no part in equals
     * or hashCode.
     */
    @Column(name = "metric")
    private boolean metric = false;
    
    /**
     * The four default margins are exposed only through their getters. They are left out of
     * equality, so layouts that differ only in margins compare equal.
     */
    @Column(name = "default_top_margin")
    private double defaultTopMargin = 0.0d;
    
    @Column(name = "default_left_margin")
    private double defaultLeftMargin = 0.0d;
    
    @Column(name = "default_bottom_margin")
    private double defaultBottomMargin = 0.0d;

    @Column(name = "default_right_margin")
    private double defaultRightMargin = 0.0d;
    
    /**
     * Returns the name of this layout, which is currently always empty.
     * @return an empty string.
     */
    public String getName() {
    	StringBuffer name = new StringBuffer();
        
        return name.toString();
    }
    
    public double getDefaultTopMargin() {
        return this.defaultTopMargin;
    }

    public double getDefaultLeftMargin() {
        return this.defaultLeftMargin;
    }

    public double getDefaultBottomMargin() {
        return this.defaultBottomMargin;
    }

    public double getDefaultRightMargin() {
        return this.defaultRightMargin;
    }
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // A null label is appended as the text "null". For example, label A4, type PDF, width 210
        // and height 297 would produce "A4, PDF, ..., (210.0 x 297.0)", because the doubles print
        // with a decimal part.
        buf.append(this.bookSizeLabel);
        buf.append(", ");
        buf.append(this.getType());
        buf.append(", ");
        buf.append(this.getBinding());
        buf.append(", ");
        buf.append((this.metric ? "metric" : "imperial"));
        buf.append(", (");
        buf.append(this.width).append(" x ").append(this.height);
        buf.append(')');

        return(buf.toString());
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ( !(other instanceof Layout) ) return false;
        Layout castOther = (Layout) other;
        // Compares label, type, binding, width and height. EqualsBuilder compares the doubles by
        // their bit patterns, so 0.0 and -0.0 count as different.
        return new EqualsBuilder().append(this.getBookSizeLabel(), castOther.getBookSizeLabel())
            .append(this.getType(), castOther.getType())
            .append(this.getBinding(),castOther.getBinding())
            .append(this.getWidth(),castOther.getWidth())
            .append(this.getHeight(),castOther.getHeight()) 
            .isEquals();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so objects that are equal also get
        // equal hash codes.
        return new HashCodeBuilder().append(this.getBookSizeLabel())
            .append(this.getType())
            .append(this.getBinding())
            .append(this.getWidth())
            .append(this.getHeight())
            .toHashCode();
    }
    
    public LayoutType getType() {
        return type;
    }
    
    public String getShortPresentationName() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getType());
        buf.append(", ");

        return(buf.toString());
    }
    
    public String getLongPresentationName() {
        StringBuffer buf = new StringBuffer();
        // Unlike toString, this leaves out the binding and the metric flag.
        buf.append(this.bookSizeLabel);
        buf.append(", ");
        buf.append(this.getType());
        buf.append(", (");
        buf.append(this.width).append(" x ").append(this.height);
        buf.append(')');

        return(buf.toString());
    }
    
    public Binding getBinding() {
        return this.binding;
    }
    
    public String getBookSizeLabel() {
        return this.bookSizeLabel;
    }
    
    public double getWidth() {
        return width;
    }
    
    public double getHeight() {
        return height;
    }
    
    public boolean isMetric() {
        return this.metric;
    }
}

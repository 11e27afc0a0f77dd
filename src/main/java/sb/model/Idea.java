package sb.model;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

import sb.util.IdGen;

/**
 * Persistent notes about a page.
 * 
 */
@Entity
@Table(name = "idea")
public class Idea extends DefaultPageItem implements Comparable<Idea>  {

    /**
     * constant exposing the default pageItemCode prefix for Idea objects.
     */
    public static final String FMI = "FMI";
    
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "idea_id")
    private Long id;

    @OneToOne
    @JoinColumn(name = "study_link_id")
    private Idea studyLink;

    @Column(name = "show_in_toc", nullable = false)
    private boolean showInToc;

    @Column(name = "anchored", nullable = false)
    private boolean anchored;
    
    @Transient
    private PropertyChangeSupport changesupport = new PropertyChangeSupport(this);
    
    @SuppressWarnings("unused")
    Idea() {
        this(null);
    }

    /**
     * Creates an Idea with the given identifier.
     * @param identifier the pageItemCode (and prime pageItemCode) of this object
     */
    public Idea(String identifier) {
        this(identifier, null);
    }
    
    /**
     * Creates an Idea with the given identifier, linked to the given idea.
     * @param identifier the pageItemCode (and prime pageItemCode) of this object.
     * @param linkedIdea The idea to which this object will be linked; may be null.
     */
    public Idea(String identifier, Idea linkedIdea) {
    	// The field is assigned directly rather than through a setter, so building an Idea never
    	// runs checkDirty for its code.
    	pageItemCode = identifier;
    	this.setPrimePageItemCode(identifier);
        setName("Idea"); //Default to name = Idea  can update after construction
        setShowInToc(false);
        setAnchored(false); // iPage Ideas are not anchored, users can choose to anchor them
        setY(0.0f);
        setHeight(1.0f);
        // Linking runs last, because setStudyLink may call back into the partner, which then sees
        // this Idea already built.
        this.setStudyLink(linkedIdea);
    }
    
    /**
     * gets the persistent identifier for this idea.
     * @return the persistent identifier.
     */
    public Long getId() {
        return id;
    }

    /**
     * Retrieves the visibility state of the idea in the page-based
     * table of contents.  SHellBooks uses this attribute to keep track of
     * the visibility state of an idea, but does not determine how to render it.
     * @return true if the idea is available for table-of-contents rendering, false otherwise.
     */
    public boolean isShowInToc() {
        return showInToc;
    }

    /**
     * Turns on and off the table-of-contents visibility state of this object.
     * @param showInToc  a value of true will set the showInToc state of this object as true, any other value will set it to false 
     */
    public void setShowInToc(boolean showInToc) {
        this.checkDirty(this.showInToc, showInToc);
        this.showInToc = showInToc;
    }

    /**
     * Retrieve the state of the anchored state.  Ideas that are anchored may
     * not be moved by the user, at least not without special instructions.
     * @return true if anchored, false otherwise.
     */
    public boolean isAnchored() {
        return anchored;
    }

    /**
     * Sets the anchored state.  If set to true, the anchored attribute prevents the idea from being moved by the user.
     * @param anchored a value of true will set state of this object to anchored, any other value will un-anchor it.
     */
    public void setAnchored(boolean anchored) {
        this.checkDirty(this.anchored, anchored);
        this.anchored = anchored;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
	public void setY(float y) {
        // A negative offset is rejected before the superclass sees it; zero is allowed, which is
        // why the constructor can start at 0.0f.
        if(Float.compare(y,0)<0) throw new IllegalArgumentException(Float
                .toString(y));
		super.setY(y);
        // The old value is passed as null so the event always fires, even when y is unchanged;
        // listeners receive the whole Idea, not the new coordinate.
        changesupport.firePropertyChange("ideaPosition",null,this);
	}
	


    /**
     * Adds an EventListener to the idea.
     * @param l The PropertyChangeListener to be added.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changesupport.addPropertyChangeListener(l);
    }
    
    /**
     * Removes a PropertyChangeListener from the idea.
     * @param l the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        changesupport.removePropertyChangeListener(l);
    }
    
    /**
     * Returns a "clone" of the idea with a newly generated identifier.
     * "Clones" must be persisted before they have a primary id.
     * @return the new idea
     */
    public Idea getClone() {
        // The clone gets a fresh code from IdGen, so it is never equal to the source; equality and
        // hashing use only the code. The study link and height are not copied, and the id stays
        // null until the clone is persisted.
        Idea clone = new Idea(IdGen.idea());
        
    
    	// This overwrites the prime code that the constructor set to the new identifier, so the
    	// clone keeps pointing at the source's prime code.
    	clone.setPrimePageItemCode(this.getPrimePageItemCode());
        clone.setShowInToc(this.isShowInToc());
        clone.setAnchored(this.isAnchored());
        clone.setY(this.getY());
        clone.setName(this.getName());
        clone.setDescription(this.getDescription());
        clone.setPage(this.getPage());
        return clone;
  }
    
    /**
     * Returns a clone of this Idea
     * @param identifier the pageItemCode given to the clone.
     * @return the desired Idea object
     */
    public Idea getClone(String identifier) {
    	Idea clone = getClone();
    	// Changing the code after the clone is built also changes its equals and hashCode, which
    	// is harmless only because the clone is not yet in any hash set.
    	clone.pageItemCode = identifier;
    	return clone;
    }

    /**
     * Locates the text that is "associated" with this Idea, assuming that
     * the associated text is actually on the same or subsequent iPage that follows
     * the iPage containing this Idea instance.
     */
    public List<TextThingy> getTextboxesUnderIdea() {
        List<TextThingy> results = new ArrayList<TextThingy>();
        Page iPage = this.getPage();
        if (iPage != null) {
            
            Booklet content = this.getPage().getBooklet();
            List<Page> contentPages = content.getPages();
            // A page that is missing from its booklet's page list yields an empty result instead
            // of a scan from index -1.
            int startPageNumber = contentPages.indexOf(iPage);
            
            if (startPageNumber < 0) return results;
            
            // The scan starts on this Idea's own page and continues forward. It stops after the
            // first later page that has any idea on it, and that page's text boxes have already
            // been collected when it stops.
            for(int i=startPageNumber; i<contentPages.size();i++) {
                Page poPage = (Page)contentPages.get(i);
                List<Idea> sortedIdeas = new ArrayList<Idea>(poPage.getIdeas());
                Collections.sort(sortedIdeas,POSITIONAL_COMPARATOR);
                    
                for (Thingy thingy : poPage.getThingies()) {
                    
                    /*
                     * if an Idea exists with a position greater then
                     * current textbox, but smaller then the next iPage
                     * Idea position, the textbox cannot belong to this
                     * Idea.  Normal association will apply.
                     */
                    if(thingy instanceof TextThingy &&
                       this.equals(this.getPage().getBooklet().getParentIdea(thingy)))
                        results.add((TextThingy)thingy);
                }
                
                /*
                 * if we have stepped from one iPage to another, and the
                 * original iPage housed this Idea, we're done with finding
                 * text associated with the Idea.
                 */
                if(sortedIdeas.size() > 0 && i>startPageNumber) return results;
            }
        }
        return results;
    }
        
    /**
     * Returns the idea that follows currIdea in positional order. Returns null if currIdea is
     * null, is not in the set, or is the last one.
     */
    public static Idea getNextIdea(Set<Idea> ideas, Idea currIdea) {
        
        List<Idea> sortedList = new ArrayList<Idea>(ideas);
        Idea result = null;
        
        if (currIdea!=null) {
            Collections.sort(sortedList,Selnovik.PositionalComparator);
            int index = sortedList.indexOf(currIdea);
            // The index + 1 < size test keeps the last idea from reading past the end of the list.
            if (index > -1 && (index + 1) < ideas.size()) {
                result = (Idea)sortedList.get(index+1);
            } 
        }            
        return result;
    }

    /**
     * The Idea class does not need or support border attributes.  This 
     * always returns 0.
     * @return 0 always.
     */
    @Override
    public int getBorderWidth() {
        return 0;
    }
    /**
     * Idea objects do not support foreground color attributes.
     * This method always returns null.
     * @return null  always
     */
    public Color getForegroundColor() {
        return null;
    }
    
    /**
     * Idea objects do not support background color attributes.
     * This method always returns null. 
     * @return null always
     */
    public Color getBackgroundColor() {
        return null;
    }
    
    /**
     * Ideas extend beyond the margins in the pdf version.
     * The returned value depicts the left-most 'extended' side of the idea. 
     */
    public float getPageX() {
        // edge the idea out into the margin
        Booklet content = this.getBook().getContent();
        // Ideas on even page indices take the inside margin and those on odd indices the outside
        // margin. For example, index 0, the first page, uses the inside margin.
        int index = content.getPages().indexOf(this.getPage());
        // left edge assumes binding
        return index%2==0? content.getInsideMargin():content.getOutsideMargin();
    }
    
    /**
     * This method calculates the 'extended' width of the idea by adding the inside
     * margin to the outside margin value and subtracting this value from the
     * parent page item's width.
     * @return the 'extended' width of this idea.
     */
    @Override
    public float getPageWidth() {
        // With an inside margin of 0.5 and an outside margin of 0.75 on an 8.5-wide page, the
        // result is 8.5 - 1.25 = 7.25.
        float marginSum = this.getBook().getContent().getOutsideMargin() +
        this.getBook().getContent().getInsideMargin();
        return this.getPage().getWidth() - marginSum;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ( !(other instanceof Idea) ) return false;
        Idea castOther = (Idea) other;
        // Identity rests only on pageItemCode, so two Ideas with the same code are equal even if
        // their ids or positions differ.
        return new EqualsBuilder().append(getPageItemCode(), castOther.getPageItemCode())
                .isEquals();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getPageItemCode()).toHashCode();
    }
    	
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Idea o) {
        // This ordering ignores case, but equals does not. Codes that differ only in case compare
        // as 0 here yet are not equal, so a sorted set would keep only one of them.
        return this.getPageItemCode().compareToIgnoreCase( o.getPageItemCode());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getName();
    }

	public PageItem getStudyLink() {
		return studyLink;
	}

	/**
	 * Links are kept symmetric: setting A's link to B also sets B's link to A. The identity check
	 * on the partner's current link stops the recursion after one round trip. Passing a PageItem
	 * that is not an Idea fails at the cast, after checkDirty has already run.
	 */
	public void setStudyLink(PageItem studyLink) {
        this.checkDirty(this.studyLink, studyLink);
		this.studyLink = (Idea) studyLink;
		if (studyLink!=null && studyLink.getStudyLink()!=this) {
			studyLink.setStudyLink(this);
		}
	}
}

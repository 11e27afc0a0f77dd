/*
 * Holds a list of member thingies that act as one, and keeps each member's back-reference to its
 * group in step with that list. Resizing scales every member's position and size by the same
 * factors, descending into nested groups through setSize. Image-cache clearing and text gathering
 * recurse into nested groups the same way. Cloning copies the group under a new code and clones
 * each member into it.
 */
package sb.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import sb.util.IdGen;

/**
 * Thingies grouped to act as one. Member positions are relative to the group's area.
 */
@Entity
@DiscriminatorValue("GR")
public class GroupThingy extends Thingy {

    /**
     * Members point back through their groupThingy field, which this list maps; cascade ALL saves
     * and deletes them together with the group.
     */
    @OneToMany(mappedBy = "groupThingy", cascade = CascadeType.ALL)
    private List<Thingy> groupMembers = new ArrayList<Thingy>();

    GroupThingy() {
        super();
    }

    public GroupThingy(String thingyCode) {
        super(thingyCode);
    }

    public List<Thingy> getGroupMembers() {
        return groupMembers;
    }

    public void addGroupMember(Thingy member) {
        // The back-reference is set even when the member is already listed; a duplicate is not
        // added twice and is not reported to checkDirty.
        member.setGroupThingy(this);
        if (!groupMembers.contains(member)) {
            groupMembers.add(member);
            checkDirty(null, member);
        }
    }

    public void removeGroupMember(Thingy member) {
        if (groupMembers.remove(member)) {
            checkDirty(member, null);
        }
        // The back-reference is cleared only if it still points at this group, so a member already
        // moved to another group keeps that group.
        if (member.getGroupThingy() == this) {
            member.setGroupThingy(null);
        }
    }

    public void clearGroupMembers() {
        for (Thingy member : groupMembers) {
            if (member.getGroupThingy() == this) {
                member.setGroupThingy(null);
            }
        }
        // Unlike removeGroupMember, this does not call checkDirty.
        groupMembers.clear();
    }

    public Rectangle2D.Float getGroupArea() {
        return new Rectangle2D.Float(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Resizes the group, scaling its members' positions and sizes with it.
     */
    public void setSize(float width, float height) {
        // The factors come from the current size, so they must be taken before setWidth and
        // setHeight run. Example: width 100 resized to 200 gives scaleX 2, and a member at x 10
        // with width 30 moves to x 20 with width 60. A zero width or height gives factor 1,
        // leaving members unchanged on that axis.
        float scaleX = getWidth() == 0 ? 1 : width / getWidth();
        float scaleY = getHeight() == 0 ? 1 : height / getHeight();
        for (Thingy member : groupMembers) {
            member.setX(member.getX() * scaleX);
            member.setY(member.getY() * scaleY);
            // A nested group is resized through setSize so that its own members scale too.
            if (member instanceof GroupThingy) {
                ((GroupThingy) member).setSize(member.getWidth() * scaleX, member.getHeight() * scaleY);
            } else {
                member.setWidth(member.getWidth() * scaleX);
                member.setHeight(member.getHeight() * scaleY);
            }
        }
        setWidth(width);
        setHeight(height);
    }

    /**
     * Drops the cached pictures of the image members.
     */
    public void clearImages() {
        for (Thingy member : groupMembers) {
            if (member instanceof ImageThingy) {
                ((ImageThingy) member).clearCached();
            } else if (member instanceof GroupThingy) {
                ((GroupThingy) member).clearImages();
            }
        }
    }

    /**
     * Adds the text members, also those of nested groups.
     */
    public void gatherTextThingies(Set<TextThingy> textThingies) {
        for (Thingy member : groupMembers) {
            if (member instanceof TextThingy) {
                textThingies.add((TextThingy) member);
            } else if (member instanceof GroupThingy) {
                ((GroupThingy) member).gatherTextThingies(textThingies);
            }
        }
    }

    public Collection<TextThingy> getAllTextThingies() {
        // LinkedHashSet keeps text thingies in the order they are first found and drops one
        // reached twice.
        Set<TextThingy> result = new LinkedHashSet<TextThingy>();
        gatherTextThingies(result);
        return result;
    }

    public boolean hasTextItems() {
        for (TextThingy text : getAllTextThingies()) {
            if (text.hasTextItems()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Thingy getClone() {
        GroupThingy clone = new GroupThingy(IdGen.thingy());
        copyTo(clone);
        for (Thingy member : groupMembers) {
            // addGroupMember points each cloned member at the clone, not at this group.
            clone.addGroupMember(member.getClone());
        }
        return clone;
    }
}

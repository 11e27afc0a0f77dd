/*
 * Holds a picture's settings plus a scaled copy kept in memory through a SoftReference, so the
 * garbage collector may drop it. needsRerender compares the zoom and fast flag of a call with
 * those last seen. setScaledImageRef stores a copy together with its zoom, and setData or
 * clearCached empties the cache.
 */
package sb.model;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import sb.util.IdGen;

/**
 * A picture. Keeps the picture last drawn at a zoom in memory, until the zoom or render quality
 * changes.
 */
@Entity
@DiscriminatorValue("IM")
public class ImageThingy extends Thingy {

    @Column(name = "preserve_aspect_ratio")
    private boolean preserveAspectRatio = true;

    /**
     * These transient fields hold cache state that is never persisted.
     */
    @Transient
    private SoftReference<BufferedImage> scaledImageRef;

    @Transient
    private float cachedZoom;

    @Transient
    private Boolean cachedFast;

    ImageThingy() {
        super();
    }

    public ImageThingy(String thingyCode) {
        super(thingyCode);
    }

    public boolean isPreserveAspectRatio() {
        return preserveAspectRatio;
    }

    public void setPreserveAspectRatio(boolean preserveAspectRatio) {
        checkDirty(this.preserveAspectRatio, preserveAspectRatio);
        this.preserveAspectRatio = preserveAspectRatio;
    }

    public SoftReference<BufferedImage> getScaledImageRef() {
        return scaledImageRef;
    }

    public void setScaledImageRef(SoftReference<BufferedImage> scaledImageRef, float zoom) {
        this.scaledImageRef = scaledImageRef;
        this.cachedZoom = zoom;
    }

    /**
     * True if the cached picture was drawn at another zoom or render quality.
     */
    public boolean needsRerender(float zoom, boolean fast) {
        // On the first call cachedFast is null, so only the zoom can ask for a rerender. The flag
        // is recorded on every call, even when the answer is false. Example: with a copy cached at
        // zoom 1.0, calling (1.0, false) and then (1.0, true) answers false, then true. With no
        // cached copy the answer is always false.
        boolean qualityChanged = cachedFast != null && cachedFast.booleanValue() != fast;
        cachedFast = Boolean.valueOf(fast);
        return scaledImageRef != null && (zoom != cachedZoom || qualityChanged);
    }

    public void clearCached() {
        scaledImageRef = null;
    }

    @Override
    public void setData(byte[] data) {
        super.setData(data);
        // New picture data makes the scaled copy stale.
        clearCached();
    }

    @Override
    public Thingy getClone() {
        ImageThingy clone = new ImageThingy(IdGen.thingy());
        copyTo(clone);
        // The cache is not copied, so the clone starts without one.
        clone.setPreserveAspectRatio(isPreserveAspectRatio());
        return clone;
    }
}

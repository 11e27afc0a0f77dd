/*
 * Stores an audio or video clip whose media type, AUDIO or VIDEO, is fixed at construction. Its
 * MIME type can change, and each change is reported to checkDirty first.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.EnumType;

import sb.util.IdGen;

/**
 * An audio (media type 1) or video (media type 2) clip.
 */
@Entity
@DiscriminatorValue("MD")
public class MediaThingy extends Thingy {

    public static final int AUDIO = 1;
    public static final int VIDEO = 2;

    @Column(name = "media_type")
    private int mediaType;

    /**
     * The MIME type is stored by its constant name, in at most 20 characters.
     */
    @Column(name = "mime_type", length = 20)
    @Enumerated(EnumType.STRING)
    private MimeType mimeType;

    MediaThingy() {
        super();
    }

    public MediaThingy(String thingyCode, int mediaType) {
        super(thingyCode);
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public boolean isAudio() {
        // Any media type other than AUDIO, VIDEO included, answers false.
        return mediaType == AUDIO;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public void setMimeType(MimeType mimeType) {
        checkDirty(this.mimeType, mimeType);
        this.mimeType = mimeType;
    }

    @Override
    public Thingy getClone() {
        // The clone gets a fresh code from IdGen and the same media type; copyTo runs before the
        // MIME type is set.
        MediaThingy clone = new MediaThingy(IdGen.thingy(), getMediaType());
        copyTo(clone);
        clone.setMimeType(getMimeType());
        return clone;
    }
}

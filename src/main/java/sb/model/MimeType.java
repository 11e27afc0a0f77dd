package sb.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Enumeration for known and accepted media types in the sb application.
 * In an effort to be scalable, descriptions of the various file types are associated
 * with the values.  Care should be taken to insure that values added to this enumeration
 * do not alter existing values or ordinals.
 */
public enum MimeType  implements Serializable{
    
    /** The MP3 audio format.*/
    MP3("audio/mpeg", "mp3"),
    /** The WAV audio format.*/
    WAV("audio/x-wav", "wav"),
    /**
     * M4A and M4B share one mime string. Lookup by extension keeps them apart, but the description
     * alone does not.
     */
    M4A("audio/aac", "m4a"),
    /**
     * OGG and OGA share the "oga"-family mime string but have different extensions. get(ext,
     * primaryType) maps "ogg" to OGV or OGA by the requested primary type.
     */
    OGG("audio/x-vorbis+ogg", "ogg"),
    OGA("audio/x-vorbis+ogg", "oga"),
    FLAC("audio/flac", "flac"),
    AU("audio/basic", "au"),
    M4B("audio/aac", "m4b"),
    MIDI("audio/midi", "midi", "mid"),
    AIFF("audio/x-aiff", "aiff", "aif"),
    GSM("audio/x-gsm", "gsm"),


    /** The AVI video format. */
    AVI("video/x-msvideo", "avi"),
    MPEG("video/mpeg", "mpeg", "mpg"),
    MP4("video/mp4", "mp4"),
    GPP("video/3gp", "3gp"),
    SWF("video/swf", "swf"),
    QT("video/quicktime", "qt"),
    MOV("video/quicktime", "mov"),
    OGV("video/x-theora+ogg", "ogv"),
    
    /** The TIFF image format. */
    TIFF("image/tiff", "tiff", "tif"),
    BMP("image/bmp", "bmp"),
    GIF("image/gif", "gif"),
    PNG("image/png", "png"),
    JPEG("image/jpeg", "jpeg", "jpg"),
    
    RTF("application/rtf", "rtf"),
    SEF("application/selnovik", "sef"),
	SBK("application/selnovik-keys", "sbk"),	
    PS("application/postscript", "ps"),
    PDF("application/pdf", "pdf"),
    JAR("application/java-archive", "jar"),
	ZIP("application/zip", "zip");

  /** Constant for the typical VIDEO mime type identifier. */
  public static final String VIDEO = "video";
  public static final String AUDIO = "audio";
  
  /** Separator between primary type and subtype. */
  private static final String SLASH = "/";
  
  /**
   * The list is per-constant and mutable; callers of getExtensions receive this same list.
   */
  private List<String> extensions = new LinkedList<String>();
  
  /** The mime type string, e.g. "audio/mpeg".*/
  private String description;
  
  
  /**
   * @param description the mime type string
   * @param extensions the file extensions for this type, the primary one first
   */
  private MimeType(String description, String ...extensions) {
    this.extensions.addAll(Arrays.asList(extensions));
    this.description = description;
  }
  
  /**
   * Convenience method to obtain the commonly-used extension usually
   * found first in the list.
   */ 
  public String getPrimaryExtension() {
    // Every constant is declared with at least one extension, so index 0 always exists.
    return extensions.get(0);
  }
  
  /**
   * Retrieves a List of file extensions commonly associated
   * with the same type of file, for example mpeg and mpg.
   * @return the List of associated extensions.
   */
  public List<String> getExtensions() {
    return extensions;
  }
  
  /**
   * Retrieves the description.
   * @return the description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Provides a human-readable dump of this object.
   */
  @Override
  public String toString() {
    return new ToStringBuilder(this).
      append("fileExtension", getPrimaryExtension()).
      append("description", getDescription()).
      toString();
  }
  
  /**
   * Determines if the provided file is a supported video format.
   * @param file the file to check.
   * @return true or false.
   */
  public static boolean isSupportedVideo(File file) {
    return isSupportedMedia(file, VIDEO);
  }
  
  /**
   * Determines if the provided file is a supported audio format.
   * @param file the file to check.
   * @return true or false.
   */
  public static boolean isSupportedAudio(File file) {
    return isSupportedMedia(file, AUDIO);
  }
  

  /**
   * Determines if the file's extension is known by this enumeration and, if a
   * media type is given, whether it belongs to that media type.
   * @param file the file to check.
   * @param mediaType the expected type of media; may be null.
   * @return true or false.
   */
  public static boolean isSupportedMedia(File file, String mediaType) {
	  String name = file.getName();
	  
	  // A name with no dot gives index 0, so the whole name is treated as the extension. A
	  // trailing dot gives an empty extension, which matches no type.
	  int index  = name.lastIndexOf('.')+1;
	  String ext = name.substring(index).toLowerCase();
	  
	  for (MimeType m : MimeType.values()) {
		  if (m.getExtensions().contains(ext)) {
			  	if (mediaType!=null) {
			  		// For "ogg" with "video", get returns OGV, whose description starts with
			  		// "video", so an .ogg file passes as video as well as audio.
			  		if (get(ext, mediaType).getDescription().startsWith(mediaType)) {
			  			return true;
			  		}
			  	}
			  	else {
			  		return true;
			  	}
		  }
	  }
		  
	  return false;
  }
  
  /**
   * returns the MimeType in the enum that handles the extension, null
   * if none match.
   * @param ext the file extension
   * @return the matching MimeType, or null
   */
  public static MimeType get(String ext) {
	  for (MimeType type : MimeType.values()) {
		  // Matches are checked in declaration order, so for a shared extension the earliest
		  // constant wins.
		  if (type.getExtensions().contains(ext.toLowerCase())) {
			return type;
		  }
	  }
	  return null;
  }
  
	public static MimeType get(String ext, String primaryType) {
		MimeType mtype = get(ext);
		
		if (mtype == OGG) {
			// A null primaryType here throws NullPointerException.
			return (primaryType.equalsIgnoreCase(VIDEO)?OGV:OGA);
		}
		else {
			return mtype;
		}
	}
  
  	public boolean isTypeOf(File file) {
	    String name = file.getName();
	        
	    int index = name.lastIndexOf('.')+1;
	    String ext = name.substring(index).toLowerCase();
	        
	    for(String mimeType : extensions) {
	        // Only this constant's extensions are checked, so "mpg" matches MPEG but not any other
	        // video type.
	        if(mimeType.equals(ext))
	            return true;
	    }
	    return false;
	}
 
	public static List<MimeType> getAudioTypes() {
		List<MimeType> result = new ArrayList<MimeType>();
		for (MimeType type : MimeType.values()) {
			if (type.isAudio()) {
				result.add(type);
			}
		}
		return result;
	}
	
	public boolean isVideo() {
		// The primary type is the text before the first slash; "video/mp4" gives "video".
		return this.description.split(SLASH)[0].equals(VIDEO);
	}

	public boolean isAudio() {
		return this.description.split(SLASH)[0].equals(AUDIO);
	}
}

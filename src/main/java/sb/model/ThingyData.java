package sb.model;

import com.selnovik.key.KeyManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sb.exim.MetadataReader;
import sb.exim.SEFReader;
import sb.ui.exim.ImportItem;
import sb.util.HashCache;

/**
 * Access to thingy data.
 */
public class ThingyData {

    /**
     * Hash of the current data
     */
    private String currentHash;
    private final Thingy thingy;

    private String backingSefPath;

    public ThingyData(Thingy thingy) {
        this.thingy = thingy;
    }

    /**
     * Return current fingerprint file name of the thingydata
     *
     * @return Fingerprint of the data
     */
    public String getCurrentHash() {
        return currentHash;
    }

    /**
     * Check whether the data differs from the persisted data hash of the thingy.
     *
     * @return True if data has been modified
     */
    public boolean isDirty() {
        // Null means "no data". The data is dirty whenever exactly one of the two hashes is null,
        // or when both are set but different.
        if (thingy.getDataHash() == null && this.currentHash == null) {
            return false;
        }
        if (thingy.getDataHash() == null && this.currentHash != null) {
            return true;
        }
        if (thingy.getDataHash() != null && this.currentHash == null) {
            return true;
        }
        return !thingy.getDataHash().equals(this.currentHash); // Both hashes are now not null
    }

    /**
     * Property data setter.
     *
     * @param data The data file of thingy; accepts null to clear data
     */
    public void setData(byte[] data) {
        // Setting of data is disabled if an underlying sef file exists
        if (backingSefPath == null) {
            // When a SEF archive backs the data, new content is silently ignored and the current
            // hash stays the same.
            currentHash = HashCache.saveData(data);
        }
    }

    /**
     * Set the new file.
     *
     * @param text The new content
     */
    public void setData(String text) {
        setData(HashCache.stringToBytes(text));
    }

    /**
     * Set the new file.
     *
     * @param stream The new inputstream with the content
     */
    public void setData(InputStream stream) {
        setData(HashCache.streamToBytes(stream));
    }

    /**
     * Persist the data into cache folder, if modified.
     *
     * @return The hash of the data
     */
    public String save() {

        if (!isDirty()) {
            return thingy.getDataHash();
        }
        
        // For plain data this stores the bytes again and takes a fresh hash. For SEF-backed data
        // the existing entry hash is returned unchanged.
        if (backingSefPath == null) {
            currentHash = HashCache.saveData(getData());
        }
        return currentHash;
    }

    /**
     * Return the data file reference.
     *
     * @return Content file
     */
    public byte[] getData() {
        if (backingSefPath == null) {
            return HashCache.getData(getCurrentHash());
        } else {
    
            byte [] bytes = null;
            ZipFile zf = null;
    
            try {
                BookMetadata bookMetadata = null;
                // If there is no book, no version is read, and MAX_VALUE together with null
                // metadata is passed on to the decrypt decision.
                Integer book_ver = Integer.MAX_VALUE;
    
                if (thingy.getBook() != null) {
                    MetadataReader mr = null;
    
                    try {
                        // determine whether we need to decrypt the thing
                        // reads metadata from manifest file
                        mr = new MetadataReader(new File(backingSefPath));
    
                        ImportItem importItem = mr.getImportItem(thingy.getBook().getBookMetadata());
    
                        book_ver = importItem.fileVersion;
                        bookMetadata = thingy.getBook().getBookMetadata();
    
                        mr.close();
    
                    } finally {
                        if (mr != null) {
                            mr.close();
                        }
                    }
                }

                boolean needDecryption = SEFReader.isNeedDecrypt(bookMetadata, book_ver);
    
                zf = new ZipFile(backingSefPath);
    
                // A null hash means there is no entry, so null is returned. The finally block
                // still closes the zip.
                if (getCurrentHash() == null) {
                    return null;
                }
    
                ZipEntry ze = zf.getEntry(getCurrentHash());
    
                // When the hash has no matching entry, ze is null and getInputStream throws
                // instead of returning null.
                InputStream is = zf.getInputStream(ze);
                bytes = HashCache.streamToBytes(is);
    
                if (needDecryption) {
                    KeyManager.decrypt(bytes);  // XXX needs to decrypt with password if needed
                }
    
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (zf != null) {
                        zf.close();
                    }
                } catch (IOException e) {
                }
            }
    
            return bytes;
        }
    }

    /**
     * Return the data file content as a string.
     *
     * @return Content as a string
     */
    public String getDataAsString() {
        byte [] bytes = getData();
        return HashCache.bytesToString(bytes);
    }

    /**
     * Return data file content as stream.
     *
     * @return Content as input stream
     */
    public InputStream getDataAsStream() {
        // If there is no data, getData returns null and this throws NullPointerException.
        return new ByteArrayInputStream(getData());
    }

    /**
     * Reset the current hash to the persisted data hash of the thingy. Any unsaved content will
     * be lost.
     */
    public void reset() {
        // Any content set since the last persist is dropped. Afterwards isDirty() returns false.
        currentHash = thingy.getDataHash();
    }

    public void setCurrentHash(String currentHash) {
        this.currentHash = currentHash;
    }

    public String getBackingSefPath() {
        return backingSefPath;
    }

    public void setBackingSefPath(String backingSefPath) {
        this.backingSefPath = backingSefPath;
    }
}

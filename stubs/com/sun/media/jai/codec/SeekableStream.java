/*
 * Stand-in for Java Advanced Imaging's com.sun.media.jai.codec.SeekableStream, which no registry
 * serves: an input stream that can go back to any position. Only what the program calls.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

    public abstract void seek(long pos) throws IOException;

    public abstract long getFilePointer() throws IOException;
}

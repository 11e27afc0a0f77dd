/*
 * Stand-in for Java Advanced Imaging's com.sun.media.jai.codec.ByteArraySeekableStream, which no
 * registry serves: a seekable stream over a byte array.
 */
package com.sun.media.jai.codec;

public class ByteArraySeekableStream extends SeekableStream {
    private final byte[] data;
    private int pos;

    public ByteArraySeekableStream(byte[] data) {
        this.data = data;
    }

    public int read() {
        return pos < data.length ? data[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (pos >= data.length) return -1;
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    public void seek(long pos) {
        this.pos = (int) Math.min(pos, data.length);
    }

    public long getFilePointer() {
        return pos;
    }
}

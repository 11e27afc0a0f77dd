/*
 * Writes a zip archive while keeping two CRC-32 values over the uncompressed bytes written, one
 * for the whole stream and one for the current entry. Every opened entry is remembered, and
 * closing an entry stamps the latest one with the entry CRC. On close, a final entry is appended
 * that lists name=CRC for the remembered entries. Its name is derived from the whole-stream CRC,
 * and its own bytes are kept out of both CRCs.
 */
package sb.util;

import com.selnovik.key.KeyManager;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CheckedZipOutputStream extends ZipOutputStream {
    private final CRC32 calculator = new CRC32();
    private final CRC32 entryCalulator = new CRC32();
    private boolean calculate = true;
    protected Stack<ZipEntry> entries = new Stack<ZipEntry>();

    public CheckedZipOutputStream(OutputStream out) {
        super(out);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        if (calculate) {
            calculator.update(b, off, len);
            entryCalulator.update(b, off, len);
        }
    }

    /**
     * This calls the three-argument super.write directly rather than this class's overload, so
     * each byte reaches the CRCs once. write(int) does the same with a one-byte array.
     */
    public void write(byte[] b) throws IOException {
        super.write(b, 0, b.length);
        if (calculate) {
            calculator.update(b);
            entryCalulator.update(b);
        }
    }

    public void write(int b) throws IOException {
        super.write(new byte[] { (byte) b }, 0, 1);
        if (calculate) {
            calculator.update(b);
            entryCalulator.update(b);
        }
    }

    public void putNextEntry(ZipEntry e) throws IOException {
        super.putNextEntry(e);
        entries.push(e);
    }

    public void closeEntry() throws IOException {
        try {
            // The entry CRC goes to the most recently opened entry. With no entry opened yet, the
            // empty stack is ignored and only the counter is reset.
            entries.peek().setCrc(entryCalulator.getValue());
        } catch (EmptyStackException esex) {
        }
        entryCalulator.reset();
        super.closeEntry();
    }

    public void close() throws IOException {
        // Closes the last data entry before the checksum entry is written; the second closeEntry
        // then closes the checksum entry itself.
        this.closeEntry();
        writeCheckSums();
        this.closeEntry();
        super.close();
    }

    private void writeCheckSums() throws IOException {
        StringBuffer checkSums = new StringBuffer();
        for (ZipEntry entry : entries) {
            // Only names containing a dot are listed, so a directory entry such as "doc/" is
            // skipped. Iteration follows the order in which entries were opened.
            if (entry.getName().contains(".")) {
                checkSums.append(entry.getName()).append('=')
                        .append(entry.getCrc()).append('\n');
            }
        }
        // Uses the platform default charset. An entry "text.xml" with CRC 305419896 appears as the
        // line "text.xml=305419896".
        byte[] bytes = checkSums.toString().getBytes();
        KeyManager.encrypt(bytes);
        String sum = String.valueOf(getCheckSum());
        CheckSumCalculator.crcSha.reset();
        CheckSumCalculator.crcSha.update(sum.getBytes(), 0, sum.length());
        // The entry name is the unsigned hex form of the shared digester's hash of the decimal
        // whole-stream CRC, uppercased and given a .chs suffix.
        sum = new BigInteger(1, CheckSumCalculator.crcSha.getDigest()).toString(16);
        // Turning calculation off keeps the checksum entry's own bytes out of both CRCs.
        setCalculate(false);
        putNextEntry(new ZipEntry(sum.toUpperCase() + ".chs"));
        write(bytes);
        setCalculate(true);
    }

    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public long getCheckSum() {
        return calculator.getValue();
    }

    public long getEntryCheckSum() {
        return entryCalulator.getValue();
    }
}

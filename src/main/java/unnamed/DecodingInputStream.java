/*
 * Hands on the bytes of the wrapped stream unchanged until a byte budget is used up; after that,
 * both read methods report end of stream. close passes through to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stream that Contact.loadStrings reads the UI string table through.
 *
 * The string table is hidden text, and this class contains NO decoder for it: it hands
 * the bytes of the underlying stream on unchanged. It only stops after the given number of
 * bytes.
 */
public class DecodingInputStream extends InputStream {

    private final InputStream in;

    /** Bytes that may still be handed on. */
    private int remaining;

    /**
     * Reads at most length bytes from in.
     */
    public DecodingInputStream(InputStream in, int length) {
        this.in = in;
        this.remaining = length;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // The request is capped at the budget. With remaining 3 and len 10, at most 3 bytes are
        // asked for. A -1 from in leaves remaining as it was, and a 0 means the caller asked for
        // nothing.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over another that counts the bytes read in position. Kind 1 is a view over a
 * BufferedSource limited to length bytes, counting what it gave out in consumed.
 */
public final class BufferedSource extends InputStream {
    private final byte kind;
    private final InputStream in;
    int position;
    int length;
    int consumed;

    public BufferedSource(byte kind, InputStream in) {
        this.kind = kind;
        this.in = in;
    }

    public final int read() throws IOException {
        // A view ends at length even when the stream under it has more.
        if (this.kind == 1 && this.consumed >= this.length) {
            return -1;
        }
        int b = this.in.read();
        if (b != -1) {
            this.position++;
            this.consumed++;
        }
        return b;
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if (this.kind == 1) {
            if (this.consumed >= this.length) {
                return -1;
            }
            // The count is capped so a bulk read never goes past the view's end.
            count = Math.min(count, this.length - this.consumed);
        }
        int n = this.in.read(buffer, offset, count);
        // Only bytes actually read are counted. n may be 0, or -1 at the end.
        if (n > 0) {
            this.position += n;
            this.consumed += n;
        }
        return n;
    }

    public final long skip(long count) throws IOException {
        long skipped = 0;
        // Skips byte by byte through read(), so position and consumed count skipped bytes and a
        // view stops at its end.
        while (skipped < count && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    /** Reads and drops count bytes of the view, so the stream under it stays in step. */
    final void skipRemaining(int count) throws IOException {
        skip(count);
    }

    public final int available() throws IOException {
        return this.in.available();
    }

    public final void close() throws IOException {
        // Closing a view leaves the stream under it open for the reads that follow.
        if (this.kind != 1) {
            this.in.close();
        }
    }
}

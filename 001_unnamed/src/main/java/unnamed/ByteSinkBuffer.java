/*
 * Collects bytes written through a DigestFeed into an in-memory buffer, with every access guarded
 * by one lock. getRoot lazily creates the buffer and writer and hands back the same writer until
 * unbind marks the sink done; after that getRoot throws. takeBytes requires done and returns the
 * collected bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ByteSinkBuffer implements Binding {
    public final String name;
    public boolean done;
    public DigestFeed writer;
    public ByteArrayOutputStream buffer;
    public final Object lock = new Object();

    public ByteSinkBuffer(String name) {
        this.name = name;
    }

    public static boolean isDone(ByteSinkBuffer sink) {
        synchronized (sink.lock) {
            return sink.done;
        }
    }

    public static byte[] takeBytes(ByteSinkBuffer sink) {
        byte[] bs;
        synchronized (sink.lock) {
            if (!sink.done) {
                throw new IllegalStateException("Not yet done");
            }
            ByteArrayOutputStream e = sink.buffer;
            // Returns an empty array if getRoot was never called before unbind.
            bs = e != null ? e.toByteArray() : new byte[0];
        }
        return bs;
    }

    @Override // unnamed.Binding
    public final void unbind() {
        synchronized (lock) {
            // A second unbind finds done already true and changes nothing.
            if (!done) {
                done = true;
                return;
            }
        }
    }

    @Override // unnamed.Binding
    public final ByteSink getRoot() {
        DigestFeed writer;
        synchronized (lock) {
            // Java monitors are reentrant, so taking the same lock again inside the outer block
            // does not block.
            synchronized (lock) {
                if (done) {
                    throw new IllegalStateException("Already done");
                }
            }
            if (buffer == null) {
                ByteArrayOutputStream e = new ByteArrayOutputStream();
                buffer = e;
            }
            if (this.writer == null) {
                ByteArrayOutputStream e1 = buffer;
                writer = new DigestFeed(e1);
                this.writer = writer;
            }
            writer = this.writer;
        }
        return writer;
    }
}

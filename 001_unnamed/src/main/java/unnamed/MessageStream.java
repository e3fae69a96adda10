package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Carries byte-array messages for one stream ID on a shared Session. Readers block in takeMessage
 * until a message arrives or the stream closes.
 */
public final class MessageStream implements Closeable {
    public final Session connection;
    public final int streamId;
    public final ConcurrentLinkedQueue queue;
    public final AtomicBoolean closing;
    public volatile boolean closed;
    public volatile boolean finishing;
    public volatile int sequence;

    public MessageStream(Session connection, int streamId) {
        this.connection = connection;
        this.streamId = streamId;
        this.queue = new ConcurrentLinkedQueue();
        this.closing = new AtomicBoolean(false);
        this.closed = false;
    }

    /**
     * notifyAll runs under the queue lock, so a reader waiting in takeMessage wakes up and polls
     * the new payload.
     */
    public final void enqueue(byte[] payload) {
        synchronized (this.queue) {
            this.queue.add(payload);
            this.queue.notifyAll();
        }
    }

    /**
     * Both monitors are notified. This wakes waiters on the stream itself and readers blocked on
     * the queue.
     */
    public final void markClosed(boolean allowDrain) {
        // With pending messages the stream closes once the queue has been drained. The check holds
        // the queue lock, so takeMessage cannot empty the queue between it and the flag.
        synchronized (this.queue) {
            if (allowDrain && !this.queue.isEmpty()) {
                this.finishing = true;
            } else {
                this.closed = true;
            }
            this.queue.notifyAll();
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Blocks until a payload is polled or the stream is closed. A payload already taken is returned
     * even if the stream closed meanwhile. In finishing mode, the payload that empties the queue is
     * still returned, and the next call throws.
     */
    public final byte[] takeMessage() throws IOException, InterruptedException {
        synchronized (this.queue) {
            byte[] payload;
            while (true) {
                payload = (byte[]) this.queue.poll();
                if (payload != null || this.closed) {
                    break;
                }
                this.queue.wait();
            }
            if (payload == null) {
                throw new IOException("Stream closed");
            }
            if (this.finishing && this.queue.isEmpty()) {
                this.closed = true;
            }
            return payload;
        }
    }

    @Override
    public final void close() throws IOException {
        // The check and markClosed share the stream lock, so only the first close sends the
        // packet.
        synchronized (this) {
            if (this.closed) {
                return;
            }
            markClosed(false);
        }
        byte[] packet = PacketCodec.encode(1163086915, null, this.streamId, this.sequence);
        // Writes lock the shared connection output, so packets from different streams are never
        // interleaved.
        synchronized (this.connection.output) {
            this.connection.output.write(packet);
            this.connection.output.flush();
        }
    }

    /**
     * Acknowledges a write (OKAY) without marking the stream closed. Readers keep waiting.
     */
    public final void sendOkay() throws IOException {
        byte[] packet = PacketCodec.encode(1497451343, null, this.streamId, this.sequence);
        synchronized (this.connection.output) {
            this.connection.output.write(packet);
            this.connection.output.flush();
        }
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/** One ADB connection over a socket; PacketReader runs on thread and fills in the state below. */
public final class Session implements Closeable {
    public final Socket socket;
    public final InputStream input;
    public final OutputStream output;
    public final KeyHolder keyHolder;
    public final ConcurrentHashMap<Integer, MessageStream> streams = new ConcurrentHashMap<>();
    public final Thread thread;
    public volatile boolean connected;
    public volatile boolean running;
    public volatile boolean keyAccepted;
    private int lastLocalId;

    public Session(Socket socket, KeyHolder keyHolder) throws IOException {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.keyHolder = keyHolder;
        this.thread = new Thread(new PacketReader(this, this), "adb-reader");
    }

    private void send(byte[] packet) throws IOException {
        synchronized (output) {
            output.write(packet);
            output.flush();
        }
    }

    /** Sends CNXN as protocol version 0x01000000 and waits until the device answers with its own. */
    public final void connect() throws IOException, InterruptedException {
        running = true;
        thread.start();
        send(PacketCodec.encode(1314410051, "host::\0".getBytes(StandardCharsets.UTF_8), 0x01000000, 4096));
        synchronized (this) {
            while (running && !connected) wait();
        }
        if (!connected) throw new IOException((String) null);
    }

    /** Opens a service stream and waits for the device's OKAY; a refused stream throws. */
    public final MessageStream open(String destination) throws IOException, InterruptedException {
        int localId;
        synchronized (this) {
            localId = ++lastLocalId;
        }
        MessageStream stream = new MessageStream(this, localId);
        streams.put(localId, stream);
        send(PacketCodec.encode(1313165391, (destination + "\0").getBytes(StandardCharsets.UTF_8), localId, 0));
        synchronized (stream) {
            while (!stream.closing.get() && !stream.closed && !stream.finishing) stream.wait();
        }
        if (!stream.closing.get()) throw new IOException("设备拒绝了 " + destination);
        return stream;
    }

    /** Runs a shell command and returns everything it wrote up to the device's close. */
    public final String shell(String command) throws IOException, InterruptedException {
        MessageStream stream = open("shell:" + command);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (true) out.write(stream.takeMessage());
        } catch (IOException closed) {
            if (!running) throw closed;
        }
        return out.toString("UTF-8");
    }

    @Override
    public final void close() throws IOException {
        thread.interrupt();
        socket.close();
    }
}

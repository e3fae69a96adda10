/*
 * Unlike adbd in tcpip mode, which listens on every interface at a fixed port, this one binds a
 * free loopback port chosen at construction, which tests read through port().
 */
package stubs;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.Shadows;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the device's adbd in network mode ("adb tcpip"): classic ADB on a loopback port
 * with frame magic and data check, a random 20-byte AUTH token, the RSA signature checked against
 * the keys it trusts (adb_keys), and a decision on a new public key (the "allow debugging"
 * prompt: accept, or stay silent). shell: services run "pm grant" on the Robolectric app and
 * "settings get/put secure" on the Robolectric settings.
 */
public final class StandInAdbd implements AutoCloseable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    public final Application app;
    public final ServerSocket server;
    public final Set<String> trustedKeys = ConcurrentHashMap.newKeySet();
    public final AtomicInteger prompts = new AtomicInteger();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile boolean acceptNewKeys;
    private final SecureRandom random = new SecureRandom();

    public StandInAdbd(Application app, boolean acceptNewKeys) throws IOException {
        this.app = app;
        this.acceptNewKeys = acceptNewKeys;
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket), "adbd-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adbd");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = null;
            boolean online = false;
            int nextId = 1;
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int cmd = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt(), check = header.getInt(), magic = header.getInt();
                byte[] data = new byte[length];
                in.readFully(data);
                int sum = 0;
                for (byte b : data) sum += b & 0xff;
                if (magic != ~cmd || sum != check) continue;
                if (cmd == CNXN) {
                    token = new byte[20];
                    random.nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (cmd == AUTH && arg0 == 2 && token != null) {
                    if (online = signedByTrustedKey(token, data)) {
                        sendConnect(out);
                    } else {
                        random.nextBytes(token);
                        send(out, AUTH, 1, 0, token);
                    }
                } else if (cmd == AUTH && arg0 == 3) {
                    prompts.incrementAndGet();
                    // Refused: adbd shows nothing more and the host waits on.
                    if (acceptNewKeys) {
                        trustedKeys.add(new String(data, StandardCharsets.UTF_8).split("[ \0]")[0]);
                        online = true;
                        sendConnect(out);
                    }
                } else if (cmd == OPEN && online) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    if (!service.startsWith("shell:")) {
                        // A real adbd also serves non-shell services such as sync: and tcp:, while
                        // here every one of them is refused at once with CLSE.
                        send(out, CLSE, 0, arg0, null);
                        continue;
                    }
                    int local = nextId++;
                    byte[] output = shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
                    // A real adbd sends output in WRTE frames and waits for the host's OKAY after
                    // each one; here the whole output goes in one WRTE, CLSE follows straight
                    // after, and OKAY, WRTE and CLSE frames from the host are never read.
                    send(out, OKAY, local, arg0, null);
                    if (output.length > 0) {
                        send(out, WRTE, local, arg0, output);
                    }
                    send(out, CLSE, local, arg0, null);
                }
            }
        } catch (Exception end) {
            // The host closed the connection.
        }
    }

    private void sendConnect(OutputStream out) throws IOException {
        send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=robolectric;\0".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        if (data == null) data = new byte[0];
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer frame = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        out.write(frame.array());
        out.flush();
    }

    /** adbd's RSA_verify(NID_sha1, token, ...): PKCS#1 v1.5 over SHA-1 DigestInfo + token. */
    private boolean signedByTrustedKey(byte[] token, byte[] signature) {
        for (String key : trustedKeys) {
            try {
                ByteBuffer raw = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN);
                int words = raw.getInt();
                raw.getInt();
                byte[] modulus = new byte[words * 4];
                for (int i = 0; i < words; i++) ByteBuffer.wrap(modulus, (words - 1 - i) * 4, 4).putInt(raw.getInt());
                raw.position(8 + words * 8);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(raw.getInt())));
                Signature verifier = Signature.getInstance("NONEwithRSA");
                verifier.initVerify(publicKey);
                verifier.update(SHA1_DIGEST_INFO);
                verifier.update(token);
                if (verifier.verify(signature)) return true;
            } catch (Exception notThisKey) {
                // try the next key
            }
        }
        return false;
    }

    /** The few shell commands the app sends, with the words split as sh would split them. */
    private String shell(String line) {
        commands.add(line);
        List<String> words = new ArrayList<>();
        for (String part : line.trim().split(" +(?=([^']*'[^']*')*[^']*$)")) words.add(part.replace("'", ""));
        if (words.size() == 4 && words.get(0).equals("pm") && words.get(1).equals("grant")) {
            if (!words.get(2).equals(app.getPackageName())) {
                return "Exception occurred while executing 'grant':\njava.lang.IllegalArgumentException: Unknown package: " + words.get(2) + "\n";
            }
            Shadows.shadowOf(app).grantPermissions(words.get(3));
            return "";
        }
        if (words.size() == 4 && words.get(0).equals("settings") && words.get(1).equals("get") && words.get(2).equals("secure")) {
            return Settings.Secure.getString(app.getContentResolver(), words.get(3)) + "\n";
        }
        if (words.size() == 5 && words.get(0).equals("settings") && words.get(1).equals("put") && words.get(2).equals("secure")) {
            Settings.Secure.putString(app.getContentResolver(), words.get(3), words.get(4));
            return "";
        }
        // A device shell would run any command; here only the three forms above are recognised,
        // and quotes are just stripped after the split instead of being parsed as sh does.
        return "/system/bin/sh: " + words.get(0) + ": inaccessible or not found\n";
    }
}

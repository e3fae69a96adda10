package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the internet path to the outside HTTPS services the app names (its URLs stay as
 * they are): one HttpsServer on loopback, with a test certificate made by keytool for those hosts,
 * and a CONNECT proxy that sends every https host:443 the JVM asks for to it. The JVM's HTTPS
 * defaults (https.proxyHost/Port, default SSL socket factory) are pointed at both.
 */
public final class LoopbackHttps {
    public static final String[] HOSTS = {"updates.example", "www.app-updates.example", "accounts.example", "api.example", "api.autodpi.example", "transfer.example"};
    private static HttpsServer server;

    /** Serves path on every stand-in host, replacing an earlier handler of that path. */
    public static synchronized void serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            server = start();
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notServed) {
        }
        server.createContext(path, handler);
    }

    private static HttpsServer start() throws Exception {
        File keys = File.createTempFile("loopback", ".p12");
        keys.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) {
            san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
        }
        char[] password = "loopback".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "loopback", "-keyalg", "RSA", "-keysize", "2048", "-alias", "stub", "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        // The trust managers come from this one store, so the default socket factory set below
        // accepts only the generated two-day certificate, in place of the JVM's usual certificate
        // authorities.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.start();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int target = https.getAddress().getPort();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, target)).start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        return https;
    }

    /** Reads the CONNECT request up to its blank line, answers 200 and copies bytes both ways. */
    private static void tunnel(Socket client, int target) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream in = c.getInputStream();
            // A real proxy connects to the host:port named in the CONNECT line; here the request
            // is read only up to its blank line and discarded, and every tunnel goes to the single
            // loopback server.
            for (int window = 0; window != 0x0D0A0D0A; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                window = window << 8 | b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            Thread up = new Thread(() -> copy(in, upstream));
            up.start();
            copy(upstream.getInputStream(), c);
            up.join();
        } catch (Exception ignored) {
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}

/*
 * Hashes bytes written through one lazily created ApiClient that wraps a MessageDigest for the
 * given algorithm. getRoot hands out that client, and unbind finishes the hash into digestBytes
 * once, then drops the digest and client so later getRoot calls throw. Every access to the shared
 * state is guarded by lock, so the calls may come from different threads.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestSession implements Binding {
    public final Object lock = new Object();
    public final String algorithm;
    public final String label;
    public boolean done;
    public MessageDigest digest;
    public ApiClient result;
    public byte[] digestBytes;

    public DigestSession(String str, String str2) {
        this.label = str;
        this.algorithm = str2;
    }

    /**
     * Creates the digest on first use; the lock is reentrant, so calling this from unbind or
     * getRoot while they hold it does not block.
     */
    public final MessageDigest getDigest() {
        synchronized (this.lock) {
            if (this.digest == null) {
                try {
                    this.digest = MessageDigest.getInstance(this.algorithm);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(this.algorithm.concat(" MessageDigest not available"), e);
                }
            }
            return this.digest;
        }
    }

    @Override // unnamed.Binding
    public final void unbind() {
        synchronized (this.lock) {
            if (!this.done) {
                this.done = true;
                // digest() finishes and resets the MessageDigest; done stays true, so a second
                // unbind keeps the first result.
                this.digestBytes = getDigest().digest();
                this.digest = null;
                this.result = null;
            }
        }
    }

    @Override // unnamed.Binding
    public final ByteSink getRoot() {
        synchronized (this.lock) {
            if (!this.done) {
                if (this.result == null) {
                    // Built once and returned on every later call until unbind, so all writes feed
                    // the same digest.
                    ApiClient forwardOutputStream = new ApiClient(3, new MessageDigest[]{getDigest()});
                    this.result = forwardOutputStream;
                }
                return this.result;
            }
            throw new IllegalStateException("Already done");
        }
    }
}

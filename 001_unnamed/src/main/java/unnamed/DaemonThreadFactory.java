/*
 * Creates daemon threads that all carry the same fixed name.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "oww-auth-network");
        // Daemon status means these threads never keep the process from exiting.
        t.setDaemon(true);
        return t;
    }
}

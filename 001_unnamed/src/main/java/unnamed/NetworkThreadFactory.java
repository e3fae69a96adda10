/*
 * Creates named daemon threads for auth network work, so those threads do not keep the JVM alive.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NetworkThreadFactory implements ThreadFactory {
   public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "oww-auth-network");
      thread.setDaemon(true);
      return thread;
   }
}

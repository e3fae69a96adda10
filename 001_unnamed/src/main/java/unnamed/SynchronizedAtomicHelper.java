/*
 * Implements the AtomicHelper compare-and-set operations on a FutureState by locking the future
 * itself, so each check and write on listeners, value or waiters happens as one step for threads
 * that lock the same future. The Waiter setters are plain field writes without a lock.
 */
package unnamed;

public final class SynchronizedAtomicHelper extends AtomicHelper {
   @Override
   public final boolean casListeners(FutureState future, Listener expect) {
      // casListeners takes no new value: on a match it always installs Listener.TOMBSTONE.
      Listener tombstone = Listener.TOMBSTONE;
      synchronized (future) {
         // Comparison is by reference, so an equal but distinct object does not count as a match.
         if (future.listeners != expect) {
            return false;
         }
         future.listeners = tombstone;
      }
      return true;
   }

   @Override
   public final boolean casValue(FutureState future, Object expect, Object update) {
      synchronized (future) {
         if (future.value != expect) {
            return false;
         }
         future.value = update;
      }
      return true;
   }

   @Override
   public final boolean casWaiters(FutureState future, Waiter expect, Waiter update) {
      synchronized (future) {
         if (future.waiters != expect) {
            return false;
         }
         future.waiters = update;
      }
      return true;
   }

   @Override
   public final void putNext(Waiter waiter, Waiter next) {
      waiter.next = next;
   }

   @Override
   public final void putThread(Waiter waiter, Thread thread) {
      waiter.thread = thread;
   }
}

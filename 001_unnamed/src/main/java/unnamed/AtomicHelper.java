/*
 * Lock-based version of the compare-and-set and link operations that AppUtils declares for
 * BaseTask and ThreadTracker. Each compare-and-set locks the BaseTask itself and compares the
 * current field by reference. It writes the new value only on a match and returns whether it
 * wrote. The two setters write ThreadTracker fields without any locking.
 */
package unnamed;

public final class AtomicHelper extends AppUtils {
    @Override // unnamed.AppUtils
    public final void setNext(ThreadTracker threadTracker, ThreadTracker threadTracker2) {
        threadTracker.next = threadTracker2;
    }

    @Override // unnamed.AppUtils
    public final void setThread(ThreadTracker threadTracker, Thread thread) {
        threadTracker.thread = thread;
    }

    @Override // unnamed.AppUtils
    public final boolean casState(BaseTask baseTask, Completion completion) {
        // The expected Completion is replaced by CLOSED, not by a value from the caller, so this
        // swap can only move the state to CLOSED.
        Completion closed = Completion.CLOSED;
        synchronized (baseTask) {
            if (baseTask.state != completion) {
                return false;
            }
            baseTask.state = closed;
            return true;
        }
    }

    @Override // unnamed.AppUtils
    public final boolean casHead(BaseTask baseTask, Object obj, Object obj2) {
        synchronized (baseTask) {
            // The comparison is by reference: an object that is equal but distinct does not match.
            if (baseTask.head != obj) {
                return false;
            }
            baseTask.head = obj2;
            return true;
        }
    }

    @Override // unnamed.AppUtils
    public final boolean casLast(BaseTask baseTask, ThreadTracker threadTracker, ThreadTracker threadTracker2) {
        synchronized (baseTask) {
            if (baseTask.tail != threadTracker) {
                return false;
            }
            baseTask.tail = threadTracker2;
            return true;
        }
    }
}

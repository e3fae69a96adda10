/*
 * Computes a value once, on first request, and returns that same value afterwards, using
 * double-checked locking over a volatile field.
 */
package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements LazyValue, Serializable {
    public volatile Object _value;
    public ResultReceiver initializer;
    public final Object lock;

    public SynchronizedLazy(ResultReceiver initializer) {
        this.initializer = initializer;
        // SealedActionLoader.logger is the sentinel for "not yet computed" and is compared by
        // identity.
        this._value = SealedActionLoader.logger;
        this.lock = this;
    }

    @Override // unnamed.LazyValue
    public final Object getValue() {
        Object obj;
        Object obj2 = this._value;
        SealedActionLoader sealedActionLoader = SealedActionLoader.logger;
        // Once a value is stored, this fast path reads the volatile field without locking.
        if (obj2 != sealedActionLoader) {
            return obj2;
        }
        synchronized (lock) {
            obj = _value;
            // Rechecks under the lock so only one thread calls the initializer; the reference is
            // then dropped, which releases it for garbage collection.
            if (obj == sealedActionLoader) {
                ResultReceiver taskSupplier = initializer;
                taskSupplier.getClass();
                obj = taskSupplier.call();
                _value = obj;
                initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        // Does not force computation; it reports the uninitialized state instead.
        return _value != SealedActionLoader.logger ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}

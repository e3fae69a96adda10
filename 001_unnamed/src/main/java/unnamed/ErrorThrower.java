/*
 * Gathers static helpers that each build a message from their arguments and throw one exception,
 * so a caller can raise an error in a single call; none of them returns normally. It also
 * implements InputConsumer: execute takes a ChunkSupplier and an ArrayList from the handler and
 * runs a DigestChunkTask over them.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.util.ArrayList;

public final class ErrorThrower implements InputConsumer {

    // =========================
    // 核心 throw 方法
    // =========================

    public static void throwOffsetError(long offset, Object obj, long length, Object type) {
        // The parts are joined in argument order with nothing added between them, so any
        // separators and closing text must come inside obj and type.
        throw new IndexOutOfBoundsException("offset (" + offset + obj + length + type);
    }

    public static void throwUnsupportedKey(Object key) throws InvalidKeyException {
        throw new InvalidKeyException("Unsupported key algorithm: " + key);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwDimensionError(String prefix, int a, int b) {
        // The char 'x' is appended as text after the int, so a=3 and b=4 give prefix followed by
        // 3x4.
        throw new IllegalArgumentException(prefix + a + 'x' + b);
    }

    public static void throwIndexError(String prefix, long index) {
        throw new IndexOutOfBoundsException(prefix + index);
    }

    public static void failWith(String prefix, Object value) {
        throw new IllegalStateException(prefix + value);
    }

    /**
     * Unlike the other helpers this throws the checked ClientException, so callers must declare or
     * catch it.
     */
    public static void throwLengthMismatch(String prefix, Object a, Object b, long lenA, Object c, long lenB) throws ClientException {
        throw new ClientException(prefix + a + b + lenA + c + lenB);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwRuntime(String prefix, Object value) {
        throw new RuntimeException(prefix + value);
    }

    public static void throwIllegalStateWith(String prefix, Object value) {
        throw new IllegalStateException(prefix + value);
    }

    public static void throwIllegalArgumentWith(String prefix, Object value) {
        throw new IllegalArgumentException(prefix + value);
    }

    // =========================
    // interface 方法实现：InputConsumer.execute
    // =========================

    @Override
    public void execute(AuthInputHandler input) {
        // Both casts throw ClassCastException if the handler carries objects of other types.
        ChunkSupplier target = (ChunkSupplier) input.target;
        ArrayList list = (ArrayList) input.extra;

        // run is called directly, so the task's work completes on the calling thread before
        // execute returns.
        new DigestChunkTask(target, list).run();
    }
}

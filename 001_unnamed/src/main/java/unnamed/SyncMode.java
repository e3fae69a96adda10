/*
 * Three named mode constants with no behavior of their own.
 */
package unnamed;

public enum SyncMode {
    NORMAL,
    EXPLICIT,
    IMPLICIT
}

/*
 * Checked IOException subtype that carries only a message and no cause.
 */
package unnamed;

import java.io.IOException;

public final class ApkImportException extends IOException {
    public ApkImportException(String message) {
        super(message);
    }
}

/*
 * Carries a server error code, a message, a numeric status, a retry flag and optional JSON data.
 * An omitMask can drop the cause and the data.
 */
package unnamed;

import org.json.JSONObject;

public final class ApiException extends Exception {
    public final String code;
    public final String message;
    public final int status;
    public final boolean retryable;
    public final JSONObject data;

    /**
     * Bit 32 of omitMask discards cause and bit 16 discards data, so 48 leaves both null.
     */
    public ApiException(String code, String message, int status, boolean retryable, JSONObject data, Exception cause, int omitMask) {
        super(message, (omitMask & 32) != 0 ? null : cause);
        JSONObject actualData = (omitMask & 16) != 0 ? null : data;
        this.code = code;
        this.message = message;
        this.status = status;
        this.retryable = retryable;
        this.data = actualData;
    }

    /**
     * Returns the stored message field, which is the same value passed to the super constructor.
     */
    @Override
    public final String getMessage() {
        return message;
    }
}

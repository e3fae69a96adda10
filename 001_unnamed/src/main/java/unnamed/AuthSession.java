/*
 * Holds a login session as a value: access and refresh tokens, a session id, two expiry times and
 * the user profile. toJson nests the user's fields under a "user" key beside the token fields.
 * equals and hashCode cover every field, so two sessions with the same tokens but different expiry
 * times are not equal.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthSession {
    public final String accessToken;
    public final String refreshToken;
    public final String sessionId;
    /**
     * toString labels both expiry values as epoch seconds; this class only stores and compares
     * them.
     */
    public final long accessExpiresAt;
    public final long refreshExpiresAt;
    public final UserProfile user;

    public AuthSession(String accessToken, String refreshToken, String sessionId, long accessExpiresAt, long refreshExpiresAt, UserProfile user) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.sessionId = sessionId;
        this.accessExpiresAt = accessExpiresAt;
        this.refreshExpiresAt = refreshExpiresAt;
        this.user = user;
    }

    /**
     * Throws JSONException from put; user must be non-null, or reading its fields throws
     * NullPointerException.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("access_token", this.accessToken)
                .put("refresh_token", this.refreshToken)
                .put("session_id", this.sessionId)
                .put("access_expires_at", this.accessExpiresAt)
                .put("refresh_expires_at", this.refreshExpiresAt);

        JSONObject userJson = new JSONObject()
                .put("user_id", this.user.userId)
                .put("username", this.user.username)
                .put("display_name", this.user.displayName)
                .put("avatar_url", this.user.avatarUrl)
                .put("email_masked", this.user.emailMasked)
                .put("email_verified", this.user.emailVerified);

        userJson.getClass();
        // put returns the object it was called on, so json is still the top-level object, now with
        // user added.
        json = json.put("user", userJson);
        json.getClass();

        return json;
    }

    @Override
    public final boolean equals(Object other) {
        // The same instance returns true at once; otherwise every field must match, and a null
        // string field in this object throws NullPointerException.
        if (this != other) {
            if (!(other instanceof AuthSession)) {
                return false;
            }

            AuthSession otherSession = (AuthSession) other;
            if (!this.accessToken.equals(otherSession.accessToken) ||
                    !this.refreshToken.equals(otherSession.refreshToken) ||
                    !this.sessionId.equals(otherSession.sessionId) ||
                    this.accessExpiresAt != otherSession.accessExpiresAt ||
                    this.refreshExpiresAt != otherSession.refreshExpiresAt ||
                    !this.user.equals(otherSession.user)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same fields that equals compares with a multiplier of 31, so equal sessions
        // get equal hashes.
        int hash = this.accessToken.hashCode();
        hash = (hash * 31) + this.refreshToken.hashCode();
        hash = (hash * 31) + this.sessionId.hashCode();
        hash = (hash * 31) + Long.hashCode(this.accessExpiresAt);
        hash = (hash * 31) + Long.hashCode(this.refreshExpiresAt);
        hash = (hash * 31) + this.user.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        // The output includes both tokens in plain text.
        return "AuthSession(accessToken=" + this.accessToken +
                ", refreshToken=" + this.refreshToken +
                ", sessionId=" + this.sessionId +
                ", accessExpiresAtEpochSeconds=" + this.accessExpiresAt +
                ", refreshExpiresAtEpochSeconds=" + this.refreshExpiresAt +
                ", user=" + this.user + ")";
    }
}

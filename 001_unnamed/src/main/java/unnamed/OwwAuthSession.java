/*
 * Holds one signed-in session: access and refresh tokens, a session id, their expiry times and the
 * user profile. toJson writes these as a JSON object with the profile nested under "user", and
 * equals, hashCode and toString use all six fields.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class OwwAuthSession {
    public final long accessExpiresAt;
    public final String accessToken;
    public final long refreshExpiresAt;
    public final String refreshToken;
    public final String sessionId;
    public final UserProfile user;

    public OwwAuthSession(String accessToken, String refreshToken, String sessionId, long accessExpiresAt, long refreshExpiresAt, UserProfile user) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.sessionId = sessionId;
        this.accessExpiresAt = accessExpiresAt;
        this.refreshExpiresAt = refreshExpiresAt;
        this.user = user;
    }

    /**
     * org.json's put drops the key when the value is null, so a null token, id or profile string
     * is left out of the JSON rather than written as null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject session = new JSONObject().put("access_token", this.accessToken).put("refresh_token", this.refreshToken).put("session_id", this.sessionId).put("access_expires_at", this.accessExpiresAt).put("refresh_expires_at", this.refreshExpiresAt);
        JSONObject userJson = new JSONObject().put("user_id", this.user.userId).put("username", this.user.username).put("display_name", this.user.displayName).put("avatar_url", this.user.avatarUrl).put("email_masked", this.user.emailMasked);
        // put returns the same object, so completeUser is userJson with "email_verified" added.
        JSONObject completeUser = userJson.put("email_verified", this.user.emailVerified);
        session = session.put("user", completeUser);
        return session;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Two sessions are equal only when every field matches; the string fields and user must be
        // non-null or this throws.
        if (!(other instanceof OwwAuthSession) || !this.accessToken.equals(((OwwAuthSession) other).accessToken) || !this.refreshToken.equals(((OwwAuthSession) other).refreshToken) || !this.sessionId.equals(((OwwAuthSession) other).sessionId) || this.accessExpiresAt != ((OwwAuthSession) other).accessExpiresAt || this.refreshExpiresAt != ((OwwAuthSession) other).refreshExpiresAt || !this.user.equals(((OwwAuthSession) other).user)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31: ((((accessToken*31 +
        // refreshToken)*31 + sessionId)*31 + accessExpiresAt)*31 + refreshExpiresAt)*31 + user.
        return this.user.hashCode() + ((Long.hashCode(this.refreshExpiresAt) + ((Long.hashCode(this.accessExpiresAt) + ((this.sessionId.hashCode() + ((this.refreshToken.hashCode() + (this.accessToken.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public String toString() {
        // The output includes both tokens in full.
        return "OwwAuthSession(accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ", sessionId=" + this.sessionId + ", accessExpiresAtEpochSeconds=" + this.accessExpiresAt + ", refreshExpiresAtEpochSeconds=" + this.refreshExpiresAt + ", user=" + this.user + ')';
    }
}

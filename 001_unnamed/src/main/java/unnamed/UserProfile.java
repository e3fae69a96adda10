/*
 * Immutable profile of one user with value equality. equals and hashCode both cover all six fields
 * in declaration order. username and displayName are dereferenced directly, so they must be
 * non-null, while avatarUrl and emailMasked may be null.
 */
package unnamed;

public final class UserProfile {
    public final long userId;
    public final String username;
    public final String displayName;
    public final String avatarUrl;
    public final String emailMasked;
    public final boolean emailVerified;

    public UserProfile(long userId, String username, String displayName, String avatarUrl, String emailMasked, boolean emailVerified) {
        this.userId = userId;
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.emailMasked = emailMasked;
        this.emailVerified = emailVerified;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserProfile)) {
            return false;
        }
        UserProfile userProfile = (UserProfile) obj;
        // userId and emailVerified compare as primitives; the two nullable strings go through
        // AppUtils.areEqual.
        if (this.userId != userProfile.userId || !this.username.equals(userProfile.username) || !this.displayName.equals(userProfile.displayName) || !AppUtils.areEqual(this.avatarUrl, userProfile.avatarUrl) || !AppUtils.areEqual(this.emailMasked, userProfile.emailMasked) || this.emailVerified != userProfile.emailVerified) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Each step adds the next field's hash and multiplies by 31. Null strings contribute 0,
        // and the final boolean is added without a multiply.
        int hashCode = Long.hashCode(this.userId) * 31;
        hashCode = (this.username.hashCode() + hashCode) * 31;
        hashCode = (this.displayName.hashCode() + hashCode) * 31;
        String avatar = this.avatarUrl;
        hashCode = (hashCode + (avatar == null ? 0 : avatar.hashCode())) * 31;
        String email = this.emailMasked;
        hashCode = (hashCode + (email == null ? 0 : email.hashCode())) * 31;
        return Boolean.hashCode(this.emailVerified) + hashCode;
    }

    public final String toString() {
        long id = this.userId;
        String name = this.username;
        String display = this.displayName;
        String avatar = this.avatarUrl;
        String email = this.emailMasked;
        boolean verified = this.emailVerified;
        StringBuilder sb = new StringBuilder();
        // The printed prefix differs from the class name, so searches of the output must use this
        // prefix.
        sb.append("OwwUserProfile(userId=");
        sb.append(id);
        sb.append(", username=");
        sb.append(name);
        sb.append(", displayName=");
        sb.append(display);
        sb.append(", avatarUrl=");
        sb.append(avatar);
        sb.append(", emailMasked=");
        sb.append(email);
        sb.append(", emailVerified=");
        sb.append(verified);
        sb.append(')');
        return sb.toString();
    }
}

/*
 * Holds a server's policy decision for the client. It records whether the client is allowed and
 * why, a status, the client, minimum and latest versions, whether an update is available or
 * required, the update policy and URL, release notes and a message. It is a value type: equals
 * compares all twelve fields, hashCode folds the same twelve fields in declaration order, and
 * toString prints every field. equals and hashCode call methods on each string field, so a null
 * string throws NullPointerException there, while toString prints it as null.
 */
package unnamed;

public final class CloudPolicy {
    public final boolean allowed;
    public final String reason;
    public final String status;
    public final String clientVersion;
    public final String minimumVersion;
    public final String latestVersion;
    /**
     * updateAvailable and updateRequired are stored as given; nothing in this class derives them
     * from the version strings.
     */
    public final boolean updateAvailable;
    public final boolean updateRequired;
    public final String updatePolicy;
    public final String updateUrl;
    public final String releaseNotes;
    public final String message;

    public CloudPolicy(boolean allowed, String reason, String status, String clientVersion, String minimumVersion, String latestVersion, boolean updateAvailable, boolean updateRequired, String updatePolicy, String updateUrl, String releaseNotes, String message) {
        this.allowed = allowed;
        this.reason = reason;
        this.status = status;
        this.clientVersion = clientVersion;
        this.minimumVersion = minimumVersion;
        this.latestVersion = latestVersion;
        this.updateAvailable = updateAvailable;
        this.updateRequired = updateRequired;
        this.updatePolicy = updatePolicy;
        this.updateUrl = updateUrl;
        this.releaseNotes = releaseNotes;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        // The same instance returns true at once; otherwise the type check and all twelve fields
        // must pass.
        if (this != other) {
            if (!(other instanceof CloudPolicy)) {
                return false;
            }

            CloudPolicy otherPolicy = (CloudPolicy) other;
            // Booleans are compared with != and strings with equals, in declaration order, and the
            // first mismatch ends the check.
            if (this.allowed != otherPolicy.allowed ||
                    !this.reason.equals(otherPolicy.reason) ||
                    !this.status.equals(otherPolicy.status) ||
                    !this.clientVersion.equals(otherPolicy.clientVersion) ||
                    !this.minimumVersion.equals(otherPolicy.minimumVersion) ||
                    !this.latestVersion.equals(otherPolicy.latestVersion) ||
                    this.updateAvailable != otherPolicy.updateAvailable ||
                    this.updateRequired != otherPolicy.updateRequired ||
                    !this.updatePolicy.equals(otherPolicy.updatePolicy) ||
                    !this.updateUrl.equals(otherPolicy.updateUrl) ||
                    !this.releaseNotes.equals(otherPolicy.releaseNotes) ||
                    !this.message.equals(otherPolicy.message)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from Boolean.hashCode of allowed, 1231 for true and 1237 for false, then folds
        // each later field as hash*31 plus that field's hash; int overflow simply wraps.
        int hash = Boolean.hashCode(this.allowed);
        hash = (hash * 31) + this.reason.hashCode();
        hash = (hash * 31) + this.status.hashCode();
        hash = (hash * 31) + this.clientVersion.hashCode();
        hash = (hash * 31) + this.minimumVersion.hashCode();
        hash = (hash * 31) + this.latestVersion.hashCode();
        hash = (hash * 31) + Boolean.hashCode(this.updateAvailable);
        hash = (hash * 31) + Boolean.hashCode(this.updateRequired);
        hash = (hash * 31) + this.updatePolicy.hashCode();
        hash = (hash * 31) + this.updateUrl.hashCode();
        hash = (hash * 31) + this.releaseNotes.hashCode();
        hash = (hash * 31) + this.message.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        return "CloudPolicy(allowed=" + this.allowed +
                ", reason=" + this.reason +
                ", status=" + this.status +
                ", clientVersion=" + this.clientVersion +
                ", minimumVersion=" + this.minimumVersion +
                ", latestVersion=" + this.latestVersion +
                ", updateAvailable=" + this.updateAvailable +
                ", updateRequired=" + this.updateRequired +
                ", updatePolicy=" + this.updatePolicy +
                ", updateUrl=" + this.updateUrl +
                ", releaseNotes=" + this.releaseNotes +
                ", message=" + this.message + ")";
    }
}

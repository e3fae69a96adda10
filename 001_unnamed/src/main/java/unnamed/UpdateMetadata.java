/*
 * Parses and checks one release description from update JSON, and rejects it with an exception
 * unless every field fits the rules. The constructor loads and normalizes the fields, then checks
 * package, version, hash, size and download URL. parse() unwraps the top-level "available" flag.
 * compareVersions() backs the checks for whether an update is available and whether it is forced.
 */
package unnamed;

import java.math.BigInteger;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateMetadata {
    public final String packageName;
    public final String version;
    public final String downloadUrl;
    public final String sha256;
    public final String releaseNotes;
    public final String updatePolicy;
    public final String forceUpdateBelow;
    public final long fileSize;

    public UpdateMetadata(JSONObject object, String packageName) {
        this.packageName = object.optString("package_name");
        version = object.optString("version");
        downloadUrl = object.optString("download_url");
        sha256 = object.optString("sha256").toLowerCase(Locale.ROOT);
        releaseNotes = object.optString("release_notes");
        String policy = object.optString("update_policy", "optional");
        // Any policy other than "none" or "force", including a missing one, becomes "optional".
        this.updatePolicy = "none".equals(policy) || "force".equals(policy) ? policy : "optional";
        String forcedBelow = object.optString("force_update_below", "");
        // A force threshold is kept only when it is a well-formed version no higher than this
        // release. Otherwise it is blanked, which turns off the threshold check in isForced.
        this.forceUpdateBelow = forcedBelow.matches("[0-9]+(?:\\.[0-9]+){1,3}") && compareVersions(forcedBelow, version) <= 0 ? forcedBelow : "";
        fileSize = object.optLong("file_size", -1);
        // Missing fields read as "" or -1 and fail here. The size cap 536870912 is 512 × 1024 ×
        // 1024 bytes, and the hash must be 64 lowercase hex digits after the lowercasing above.
        if (!this.packageName.equals(packageName) || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}") || !sha256.matches("[a-f0-9]{64}") || fileSize <= 0 || fileSize > 536870912L) {
            ErrorThrower.throwIllegalArgument("Invalid update metadata");
            throw null;
        }
        // Only downloads from the official HTTPS endpoint are accepted
        try {
            URI create = URI.create(this.downloadUrl);
            if (!"https".equals(create.getScheme()) || !"www.app-updates.example".equals(create.getHost()) || (create.getPort() != -1 && create.getPort() != 443) || create.getRawUserInfo() != null || create.getFragment() != null || !"/owwapp/app-download.php".equals(create.getPath()) || create.getRawQuery() == null || !create.getRawQuery().matches("id=[1-9][0-9]*")) {
                ErrorThrower.throwIllegalArgument("Invalid update metadata");
                throw null;
            }
        } catch (RuntimeException e) {
            ErrorThrower.throwIllegalArgument("Invalid update metadata");
            throw null;
        }
    }

    /**
     * Compares segment by segment as numbers. A missing segment counts as 0, and anything from the
     * first non-digit on is dropped. So "1.10" beats "1.9", "1.0" equals "1", and "2beta" reads as
     * 2. BigInteger keeps long segments from overflowing.
     */
    public static int compareVersions(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        int max = Math.max(a.length, b.length);
        for (int i = 0; i < max; i++) {
            String part1 = (i < a.length ? a[i] : "0").replaceFirst("[^0-9].*$", "");
            if (part1.isEmpty()) part1 = "0";
            String part2 = (i < b.length ? b[i] : "0").replaceFirst("[^0-9].*$", "");
            if (part2.isEmpty()) part2 = "0";

            int result = new BigInteger(part1).compareTo(new BigInteger(part2));
            if (result != 0) return result;
        }
        return 0;
    }

    public static UpdateMetadata parse(String json, String expectedPackage) throws JSONException {
        JSONObject jSONObject = new JSONObject(json);
        // getBoolean throws JSONException when "available" is absent. When it is false, null is
        // returned and no release is read.
        if (jSONObject.getBoolean("available")) {
            return new UpdateMetadata(jSONObject.getJSONObject("release"), expectedPackage);
        }
        return null;
    }

    /** True for a newer release unless its policy is "none". */
    public final boolean isUpdateAvailable(String installedVersion) {
        return compareVersions(version, installedVersion) > 0 && !"none".equals(this.updatePolicy);
    }

    /**
     * True for a newer release that is either forced or has forceUpdateBelow above the
     * installed version. With release 2.0 and below 1.5, installed 1.4 gives true, while installed
     * 1.6 with an optional policy gives false.
     */
    public final boolean isForced(String installedVersion) {
        if (compareVersions(version, installedVersion) > 0) {
            return "force".equals(this.updatePolicy) || !forceUpdateBelow.isEmpty() && compareVersions(installedVersion, forceUpdateBelow) < 0;
        }
        return false;
    }
}

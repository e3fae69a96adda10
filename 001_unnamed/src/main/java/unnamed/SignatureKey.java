/*
 * Holds an X509 certificate, two KeyKind values, a digest and integer flags, and compares keys
 * field by field. Equality and hashing use the digest's contents rather than the array's identity.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

public final class SignatureKey {
    public final X509Certificate certificate;
    public final KeyKind firstKind;
    public final KeyKind secondKind;
    public final byte[] digest;
    public final int flags;

    /**
     * The digest array is stored as given, not copied, so changing it later changes what equals
     * and hashCode return.
     */
    public SignatureKey(X509Certificate certificate, KeyKind firstKind, KeyKind secondKind, byte[] digest, int flags) {
        this.certificate = certificate;
        this.firstKind = firstKind;
        this.secondKind = secondKind;
        this.digest = digest;
        this.flags = flags;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SignatureKey)) {
            return false;
        }
        SignatureKey signatureKey = (SignatureKey) other;
        if (!certificate.equals(signatureKey.certificate)) {
            return false;
        }
        // Kinds are compared by reference.
        if (firstKind != signatureKey.firstKind) {
            return false;
        }
        if (secondKind != signatureKey.secondKind) {
            return false;
        }
        if (!Arrays.equals(digest, signatureKey.digest)) {
            return false;
        }
        return flags == signatureKey.flags;
    }

    @Override
    public final int hashCode() {
        // The certificate, both kinds and flags go through Objects.hash, then Arrays.hashCode of
        // the digest is added, so keys equal under equals always get the same hash.
        int base = Objects.hash(certificate, firstKind, secondKind, flags) * 31;
        return Arrays.hashCode(digest) + base;
    }
}

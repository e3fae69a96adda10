package unnamed;

/**
 * What a manifest declares for one permission: the highest maxSdkVersion (Integer.MAX_VALUE when
 * unbounded) and the kept usesPermissionFlags bits.
 */
public final class PermFlags {
    public final int maxSdk;
    public final int bits;

    public PermFlags(int maxSdk, int bits) {
        this.maxSdk = maxSdk;
        this.bits = bits;
    }
}

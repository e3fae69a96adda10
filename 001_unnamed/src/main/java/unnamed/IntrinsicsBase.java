package unnamed;

/**
 * Declares nothing of its own and only inherits from Intrinsics2.
 */
public abstract class IntrinsicsBase extends Intrinsics2 { }

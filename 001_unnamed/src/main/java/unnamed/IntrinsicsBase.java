package unnamed;

/**
 * Declares nothing of its own and only inherits from RuntimeSupport.
 */
public abstract class IntrinsicsBase extends RuntimeSupport { }

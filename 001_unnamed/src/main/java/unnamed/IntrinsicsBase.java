package unnamed;

/**
 * Declares nothing of its own and only inherits from AppUtils.
 */
public abstract class IntrinsicsBase extends AppUtils { }

package alteto.support;

/**
 * Values native code sets.
 */
public class Native {
    /** The host SDK's version, null until native code sets it. */
    public static String ALTETO_SDK_VERSION = null;
}

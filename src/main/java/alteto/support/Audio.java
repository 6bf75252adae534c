package alteto.support;

/**
 * Audio state that native code sets.
 */
public class Audio {
    /** The last audio volume native code resolved, 0 to 1. */
    public static double sLastResolvedAudioVolume = 1.0;
}

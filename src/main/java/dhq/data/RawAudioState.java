package dhq.data;

/**
 * AudioRecord lifecycle stages, listed in the order they are reached.
 */
public enum RawAudioState {
    // Error, unknown, AudioRecord is not initiated yet
    UNINITIALIZED,

    // AudioRecord object is created
    READY,

    // AudioRecord is recording
    RECORDING,

    // AudioRecord is stopped, but has not been released yet
    STOPPED
}

/*
 * Lifecycle states of a local-playback decoder, from start through decoding, pause and seek to
 * finish or stop.
 */
package dhq.service.localplay.base;

public enum DecodeState {
    START,
    DECODING,
    PAUSE,
    SEEKING,
    FINISH,
    STOP
}

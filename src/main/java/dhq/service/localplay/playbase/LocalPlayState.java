/*
 * States of local playback, from start through playing, seeking, pause, finish and stop.
 */
package dhq.service.localplay.playbase;

public enum LocalPlayState {
    START,
    PLAYING,
    SEEKING,
    PAUSE,
    FINISH,
    STOP
}

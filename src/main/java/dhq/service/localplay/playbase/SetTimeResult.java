/*
 * Integer outcomes of setting a playback time: play, no data, end reached, or time set.
 */
package dhq.service.localplay.playbase;

public class SetTimeResult {
    public static final int ToPlay = 0;
    public static final int NoData = 1;
    public static final int ReachEnd = 2;
    public static final int SetTime = 3;
}

package dhq.service.localplay.playbase;

/**
 * Pace holder handed out by the extractors; playback speed itself is kept by LocalPlayer.
 */
public class SpeedManager {
}

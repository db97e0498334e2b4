/*
 * Lists four screen orientations: normal and reversed landscape and portrait.
 */
package dhq.data;

public enum ScreenOrientation {
    REVERSED_LANDSCAPE,
    LANDSCAPE,
    PORTRAIT,
    REVERSED_PORTRAIT
}

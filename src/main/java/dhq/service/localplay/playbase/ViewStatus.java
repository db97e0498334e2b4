/*
 * Integer codes telling whether a view shows live video or history.
 */
package dhq.service.localplay.playbase;

public class ViewStatus {
    public static final int live = 1;
    public static final int history = 2;
}

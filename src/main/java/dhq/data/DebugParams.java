/*
 * Holds two mutable debug switches, both enabled by default.
 */
package dhq.data;

public class DebugParams {
    public static boolean UseDimScreen = true;
    public static boolean DebugOpenCVDetectValue = true;
}

/*
 * Declares an empty class with no fields or methods.
 */
package dhq.common.util;

public class MyThread  {
}

package DHQ.Common.Util;

/**
 * Has no members or behaviour.
 */
public class MyThread  {
}

package DHQ.Common.Util;

/**
 * Only these two constants exist.
 */
public enum Protocol{
    TCP,
    UDP;
}

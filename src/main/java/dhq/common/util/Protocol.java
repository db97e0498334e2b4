/*
 * Names the two transport protocols, TCP and UDP, as enum constants.
 */
package dhq.common.util;

public enum Protocol{
    TCP,
    UDP;
}

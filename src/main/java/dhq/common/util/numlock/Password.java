package dhq.common.util.numlock;

/**
 * Kind of keypad a BlurLockView shows.
 */
public enum Password {
    NUMBER
}

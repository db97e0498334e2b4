package dhq.detection;

/**
 * Abstract class containing the default values of the user preferences.
 *
 */
public abstract class Preferences {

	/**
	 * Private constructor to prevent instantiation.
	 */
	private Preferences() {}

	/**
	 * These defaults are public and not final, so any code can change them at runtime for every
	 * reader.
	 */
	public static boolean USE_RGB			= false;
	public static boolean USE_STATE		= false;
	public static boolean USE_LUMA			= false;

	public static boolean SAVE_CHANGES		= true;
	public static boolean SAVE_ORIGINAL	= true;
	public static boolean SAVE_PREVIOUS	= true;

	public static int PICTURE_DELAY = 10000;
}

package dhq.cloudcamera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "dhq.CloudCamera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1347;
  public static final String VERSION_NAME = "4.0";
}

package fi.lanrovia.hbx.api.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fi.lanrovia.kled";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kled";
  public static final int VERSION_CODE = 365;
  public static final String VERSION_NAME = "17.02-release-build20170317185044";
  // Fields from build type: release
  public static final boolean DEBUG_HAL_COMMUNICATION = Boolean.parseBoolean("false");
}

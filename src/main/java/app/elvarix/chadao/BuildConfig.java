package app.elvarix.chadao;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.elvarix.chadao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.14";
  public static final String PACK_KIND = "full";
}

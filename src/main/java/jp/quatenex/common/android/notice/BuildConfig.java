package jp.quatenex.common.android.notice;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.quatenex.common.android.notice";
  public static final String BUILD_TYPE = "release";
  public static final String LAN_MODULE_VER = "1.8.0";
}

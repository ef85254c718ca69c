package com.norronix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norronix.app.tv";
  public static final String BUILD_TYPE = "release";
  public static final String RC_API_KEY = "YOUR_RC_API_KEY";
  public static final String AKI_API_BASE_URL = System.getProperty("aki.api.base.url", "https://www.tvstream.example/api");
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.52";
}

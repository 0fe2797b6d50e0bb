package com.taptap.taprtc;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.taptap.taprtc";
  public static final String BUILD_TYPE = "debug";
}

package io.cloudx.adapter.unityads;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);

  public static final String ADAPTER_VERSION_NAME = "4.20.0.0";

  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.unityads";

  public static final int MINIMUM_SDK_VERSION_CODE = 4002000;

  public static final String MINIMUM_SDK_VERSION_NAME = "4.2.0";

  public static final String UNITY_SDK_VERSION_NAME = "4.20.0";
}

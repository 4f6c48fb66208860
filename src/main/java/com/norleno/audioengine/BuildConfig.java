package com.norleno.audioengine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norleno.audioengine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "primary";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "4.2.4";
  // Fields from build type: release
  public static final String AUDIO_ENGINE_API_VERSION = "v2";
  public static final String BASE_AUDIOENGINE_API_URL = "https://api.audiobooks.example/";
}

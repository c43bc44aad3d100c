package ru.valvaza.capsservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.valvaza.capsservice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1117;
  public static final String VERSION_NAME = "1.10.231117";
}

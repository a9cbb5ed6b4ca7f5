package com.jallafen.android.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jallafen.android.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com.adaptperformanceandtraining.adapt.own";
  public static final int VERSION_CODE = 51402035;
  public static final String VERSION_NAME = "5.14.2";
  public static final boolean AUTHENTICATE_VSHRED = false;
  public static final boolean FEATURE_ALLOW_ANONYMOUS_USER = false;
  public static final boolean FEATURE_ALLOW_PARTNER_APPS = false;
  public static final boolean FEATURE_SHOW_BADGES_SCREEN = false;
  public static final boolean FEATURE_SHOW_MAIN_GROUPS_SCREEN = false;
  public static final boolean FEATURE_SHOW_MORE_WORKOUT_PLANS = false;
  public static final boolean FEATURE_SHOW_PLAN_AVAILABILITY_BANNER = false;
  public static final boolean FEATURE_SHOW_STAR_RATING = false;
  public static final boolean FEATURE_SHOW_USER_LEVEL_INFORMATION = false;
  public static final boolean FEATURE_SHOW_WALKTHROUGH_SCREEN = false;
  public static final boolean SHOW_REGISTRATION_ON_LAUNCH = false;
  public static final int platform_id = 1226;
}

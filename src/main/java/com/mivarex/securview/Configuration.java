/*
 * Holds compile-time switches for crash reporting and the full version, both off.
 */
package com.mivarex.securview;

public class Configuration {

  public static final boolean ENABLE_CRASHLYTICS = false;
  public static final boolean FULL_VERSION = false;
}

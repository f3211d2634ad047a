/*
 * Build constants naming the application and its release version code and name, with debugging
 * off.
 */
package app.widget;

public final class BuildInfo {
  public static final String applicationId = "com.example.moment";

  public static final String buildType = "release";

  public static final boolean debug = false;

  public static final int versionCode = 33;

  public static final String versionName = "1.5.19";
}

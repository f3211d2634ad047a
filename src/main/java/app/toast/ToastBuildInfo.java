/*
 * Build constants for a release, non-debug build of a toast package.
 */
package app.toast;

public final class ToastBuildInfo {
  public static final String packageName = "io.github.ponnamkarthik.toast.fluttertoast";

  public static final String buildType = "release";

  public static final boolean debug = false;
}

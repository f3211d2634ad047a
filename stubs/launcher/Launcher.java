// Stand-in for the home screen, and the program's start: a Robolectric-run class (surefire's default
// run leaves it out; `mvn -q test -Dtest=Launcher` starts it) that starts the backend stand-in,
// writes the Flutter app's preferences, adds one widget of each provider that the manifest
// registers, prints the texts of each widget's views and draws each to target/launcher/<provider>.png.
package launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class Launcher {
  private static final String[] STRINGS = {
    "flutter.UserID", "flutter.CurrentAltasID", "flutter.WeekRecordWidgetData", "flutter.MonthRecordWidgetData"
  };

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    try (Backend backend = Backend.start(new File(System.getProperty("data", "stubs/backend/data")))) {
      writePrefs(context, new File(System.getProperty("prefs", "stubs/launcher/prefs.json")));
      File out = new File("target/launcher");
      out.mkdirs();
      PackageManager pm = context.getPackageManager();
      for (ActivityInfo receiver : pm.getPackageInfo(context.getPackageName(),
          PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
        String name = receiver.name.substring(receiver.name.lastIndexOf('.') + 1);
        int[] info = providerInfo(context, receiver);
        View view = addWidget(Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), info[0]);
        System.out.println(name);
        printTexts(context, view);
        // Each widget is drawn at exactly the minimum size from its provider info, whereas a home
        // screen chooses the widget's size itself.
        Bitmap bitmap = Bitmap.createBitmap(info[1], info[2], Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(info[1], View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(info[2], View.MeasureSpec.EXACTLY));
        view.layout(0, 0, info[1], info[2]);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
      }
    }
  }

  /**
   * Adds a widget as a home screen does, so that the provider's onUpdate runs, then waits, bounded,
   * for the threads it started; returns the widget's view.
   */
  public static View addWidget(Class<? extends AppWidgetProvider> provider, int layoutId) throws InterruptedException {
    ShadowAppWidgetManager manager = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    int id = manager.createWidget(provider, layoutId);
    // A home screen does not wait for a provider's threads. Here all new non-daemon threads share
    // one 60-second deadline, so a thread joined late may get as little as 1 ms rather than a
    // minute of its own.
    long deadline = System.currentTimeMillis() + 60_000;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && !thread.isDaemon()) {
        thread.join(Math.max(1, deadline - System.currentTimeMillis()));
      }
    }
    return manager.getViewFor(id);
  }

  /** The initial layout and the minimum size in pixels from the receiver's appwidget-provider info. */
  private static int[] providerInfo(Context context, ActivityInfo receiver) throws Exception {
    XmlResourceParser xml = receiver.loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
    while (xml.next() != XmlResourceParser.START_TAG) {}
    TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(xml),
        new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
    int[] info = {a.getResourceId(2, 0), a.getDimensionPixelSize(0, 0), a.getDimensionPixelSize(1, 0)};
    a.recycle();
    return info;
  }

  /** Writes the app's strings and record count; never the membership flag, as billing answers unpaid. */
  private static void writePrefs(Context context, File file) throws Exception {
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    SharedPreferences.Editor editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
    for (String key : STRINGS) {
      Object value = json.opt(key);
      if (value != null) {
        editor.putString(key, value.toString());
      }
    }
    if (json.has("flutter.RecordCount")) {
      editor.putLong("flutter.RecordCount", json.getLong("flutter.RecordCount"));
    }
    editor.commit();
  }

  private static void printTexts(Context context, View view) {
    if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + context.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(context, ((ViewGroup) view).getChildAt(i));
      }
    }
  }
}

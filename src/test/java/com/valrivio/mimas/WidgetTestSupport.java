/*
 * Base for the widget tests. Each test copies three sample images into its own temporary folder,
 * starts the local backend on that folder and stops it afterwards. picture and user write
 * pictures.json and the Flutter preferences, add places a widget through Launcher, and the static
 * helpers read text, colours, drawables and tap intents. SUN, SEA and LEAF are the centre colours
 * of those images.
 */
package com.valrivio.mimas;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import launcher.Launcher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Widgets added as the launcher adds them, against the backend stand-in on each test's own data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WidgetTestSupport {
  static final int SUN = 0xFFFFA726, SEA = 0xFF2979FF, LEAF = 0xFF43A047;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * Grows over a test: every picture call appends to it and rewrites the whole file, so earlier
   * pictures stay.
   */
  final JSONArray pictures = new JSONArray();
  File data;
  private Backend backend;

  @Before
  public void startBackend() throws Exception {
    data = folder.newFolder();
    for (String image : new String[] {"sun.png", "sea.png", "leaf.png"}) {
      // The source path is relative to the working directory, so tests must run from the folder
      // that holds stubs.
      Files.copy(new File("stubs/backend/data", image).toPath(), new File(data, image).toPath());
    }
    backend = Backend.start(data);
  }

  @After
  public void stopBackend() {
    backend.close();
  }

  /** Adds a picture of user u1 in atlas a1 to the backend's data. */
  void picture(String day, String url) throws Exception {
    // Every picture is posted at 10:00:00 on its day, which is why the widget labels end in that
    // time.
    pictures.put(new JSONObject().put("user_id", "u1").put("atlas", "a1").put("postdate", day + " 10:00:00").put("url", url));
    Files.write(new File(data, "pictures.json").toPath(), pictures.toString().getBytes("UTF-8"));
  }

  void user() {
    // These ids match what picture writes, so the backend finds this user's pictures in this
    // atlas.
    prefs().edit().putString("flutter.UserID", "u1").putString("flutter.CurrentAltasID", "a1").commit();
  }

  SharedPreferences prefs() {
    // The file the Flutter shared_preferences plugin uses on Android, whose keys carry the
    // flutter. prefix.
    return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
  }

  View add(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
    return Launcher.addWidget(provider, layout);
  }

  /** Today plus the given days, as yyyy-MM-dd. */
  static String day(int plus) {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DATE, plus);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.getTime());
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  static int textColor(View view, int id) {
    return ((TextView) view.findViewById(id)).getCurrentTextColor();
  }

  /** The resource an image view was set from, or 0. */
  static int resource(View view, int id) {
    Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
    // Gives 0 when the view has no drawable, so an empty image matches no resource.
    return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
  }

  /** The centre pixel of the bitmap an image view shows. */
  static int pixel(View view, int id) {
    Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
    // Casts to BitmapDrawable, so a view showing a resource drawable fails here with
    // ClassCastException.
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  /** Taps the view and returns the activity intent that the tap started. */
  Intent tap(View view, int id) {
    view.findViewById(id).performClick();
    // Takes the next activity queued by Robolectric, which is null when the tap started nothing.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }
}

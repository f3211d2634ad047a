/*
 * Exercises DailyPhotoCache.getCachedPhoto. It keeps one fetched pair per day in the widget
 * preferences, under the key prefix plus _date and _url, and calls the fetcher only when the
 * stored entry is not usable.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyPhotoCacheTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences(DailyPhotoCache.widgetPrefsName, 0);

  @Test
  public void aFailedOrEmptyFetchLeavesThePreviousEntry() {
    // The stored date is not today, so each call below has to fetch; a null or thrown result
    // returns null and writes nothing.
    prefs.edit().putString("random_date", "2001-01-01").putString("random_url", "old.png").commit();
    assertNull(DailyPhotoCache.getCachedPhoto(context, "random", () -> null));
    assertNull(DailyPhotoCache.getCachedPhoto(context, "random", () -> {
      throw new IllegalStateException("offline");
    }));
    assertEquals("old.png", prefs.getString("random_url", ""));
    assertEquals("2001-01-01", prefs.getString("random_date", ""));
  }

  @Test
  public void anEmptyStoredUrlForcesAFetchThatIsKeptForTheDay() {
    // A stored date of today with an empty URL still counts as no entry.
    prefs.edit().putString("that_month_date", DailyPhotoCache.getToday()).putString("that_month_url", "").commit();
    assertEquals(new Pair<>("new.png", "2024-03-09"),
        DailyPhotoCache.getCachedPhoto(context, "that_month", () -> new Pair<>("new.png", "2024-03-09")));
    // Even with a null fetcher, the pair saved by the previous call comes back for the rest of the
    // day.
    assertEquals(new Pair<>("new.png", "2024-03-09"), DailyPhotoCache.getCachedPhoto(context, "that_month", () -> null));
  }
}

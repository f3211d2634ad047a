/*
 * Adds the month widgets, the plain mc grid and the medium mc2 grid, and reads back each calendar.
 * A day of this month with a picture gets a green circle, today gets gold with white text even
 * when it has a picture, and other days get gray. The counter counts distinct recorded days this
 * month. When the backend has no pictures, the grid falls back to the day list cached in the app's
 * preferences.
 */
package com.valrivio.mimas;

import static org.junit.Assert.assertEquals;

import android.view.View;
import com.valrivio.moment.R;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** W3 month widget and W4 its medium variant. */
public class MonthRecordWidgetProviderTest extends WidgetTestSupport {
  private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
  /**
   * Picks a day of this month other than today, and plain avoids both today and other, so no two
   * checks ever land on the same cell.
   */
  private final int other = today == 1 ? 2 : 1;
  private final int plain = today == 3 ? 4 : 3;
  private final String daysInMonth = "/" + Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

  @Test
  public void marksRecordedDaysGreenAndTodayGold() throws Exception {
    user();
    picture(date(other), "pics/sun.png");
    picture(date(other), "pics/sea.png");
    picture(day(0), "pics/leaf.png");
    picture("2001-01-01", "pics/leaf.png");
    View view = add(MonthRecordWidgetProvider.class, R.layout.month_record_widget);
    // Two distinct days: other's two pictures count once, today's picture adds one, and the
    // picture from another year falls outside the month.
    assertEquals("2", text(view, R.id.mc_num));
    assertEquals(daysInMonth, text(view, R.id.mc_total));
    assertDay(view, "mc", other, R.drawable.month_circle_green, 0xFF000000);
    assertDay(view, "mc", today, R.drawable.month_circle_gold, 0xFFFFFFFF);
    assertDay(view, "mc", plain, R.drawable.month_circle_gray, 0xFF000000);
    // The first of the month stands in its weekday's column, Monday first.
    Calendar first = Calendar.getInstance();
    first.set(Calendar.DATE, 1);
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and adding 5 mod 7 maps Monday to 0 and Sunday
    // to 6; a Wednesday (4) lands in column 2.
    int column = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    assertEquals("1", text(view, context.getResources().getIdentifier("mc_day_0_" + column, "id", context.getPackageName())));
  }

  @Test
  public void mediumShowsTheTotalOfRecordDaysAndOpensTheMonthHome() throws Exception {
    user();
    picture(date(other), "pics/sun.png");
    picture("2001-01-01", "pics/leaf.png");
    // The cached count of 40 does not show: the total is 2, the distinct days among all of u1's
    // pictures, including the one from another year.
    prefs().edit().putLong("flutter.RecordCount", 40).commit();
    View view = add(MonthRecordWidgetMediumProvider.class, R.layout.month_record_widget_medium);
    assertEquals("1", text(view, R.id.mc2_num));
    assertEquals(daysInMonth, text(view, R.id.mc2_total));
    assertEquals("总记录 2", text(view, R.id.mc2_all));
    assertDay(view, "mc2", other, R.drawable.month_circle_green, 0xFF000000);
    assertDay(view, "mc2", today, R.drawable.month_circle_gold, 0xFFFFFFFF);
    assertEquals("mimas://weekrecord?action=monthHome&date=", tap(view, R.id.mc2_root).getDataString());
  }

  @Test
  public void fallsBackToTheAppsCachedDaysWhenTheBackendHasNone() throws Exception {
    prefs().edit().putLong("flutter.RecordCount", 40).putString("flutter.MonthRecordWidgetData", new JSONObject()
        .put("days", new JSONArray().put(new JSONObject().put("date", date(other)).put("hasImage", true))
            .put(new JSONObject().put("date", date(plain)).put("hasImage", false))).toString()).commit();
    for (String grid : new String[] {"mc", "mc2"}) {
      View view = grid.equals("mc") ? add(MonthRecordWidgetProvider.class, R.layout.month_record_widget)
          : add(MonthRecordWidgetMediumProvider.class, R.layout.month_record_widget_medium);
      assertEquals("1", text(view, grid.equals("mc") ? R.id.mc_num : R.id.mc2_num));
      assertDay(view, grid, other, R.drawable.month_circle_green, 0xFF000000);
      assertDay(view, grid, plain, R.drawable.month_circle_gray, 0xFF000000);
    }
    // With a user but no pictures, the grid still comes from the cache, while the total shows the
    // backend's 0 rather than the cached 40.
    user();
    View view = add(MonthRecordWidgetMediumProvider.class, R.layout.month_record_widget_medium);
    assertEquals("1", text(view, R.id.mc2_num));
    assertEquals("总记录 0", text(view, R.id.mc2_all));
  }

  private static String date(int dayOfMonth) {
    // Keeps today's yyyy-MM- prefix and adds a two-digit day, so 5 gives the fifth of this month.
    return day(0).substring(0, 8) + String.format("%02d", dayOfMonth);
  }

  /** Finds the calendar cell that shows the day and checks its circle and text colour. */
  private void assertDay(View view, String grid, int dayOfMonth, int circle, int color) {
    // Walks 6 rows of 7 cells, with ids grid_day_row_col, and checks the first cell whose text is
    // the day.
    for (int cell = 0; cell < 42; cell++) {
      String at = "_" + cell / 7 + "_" + cell % 7;
      int dayId = context.getResources().getIdentifier(grid + "_day" + at, "id", context.getPackageName());
      if (text(view, dayId).equals(String.valueOf(dayOfMonth))) {
        assertEquals(circle, resource(view, context.getResources().getIdentifier(grid + "_img" + at, "id", context.getPackageName())));
        assertEquals(color, textColor(view, dayId));
        return;
      }
    }
    throw new AssertionError("no cell shows day " + dayOfMonth);
  }
}

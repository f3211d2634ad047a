/*
 * Feeds the medium week widget four cached days from the app's preferences and checks how each
 * day's state shapes its cell: future, with a photo, today without one, and past without one. Only
 * empty days up to today take a tap, which opens the app to post for that day.
 */
package com.valrivio.mimas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.valrivio.moment.R;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

public class WeekRecordWidgetMediumProviderTest extends WidgetTestSupport {
  private static final int[] CELLS = {R.id.med_cell0, R.id.med_cell1, R.id.med_cell2, R.id.med_cell3};
  private static final int[] IMGS = {R.id.med_img0, R.id.med_img1, R.id.med_img2, R.id.med_img3};
  private static final int[] DATES = {R.id.med_date0, R.id.med_date1, R.id.med_date2, R.id.med_date3};

  @Test
  public void showsEachDayInItsStateAndTapsOnlyEmptyDaysUpToToday() throws Exception {
    // Cells follow list order, not date order: tomorrow, two days ago with a photo, today, then
    // yesterday.
    JSONArray days = new JSONArray()
        .put(day(1, false, "")).put(day(-2, true, "pics/leaf.png")).put(day(0, false, "")).put(day(-1, false, ""));
    prefs().edit().putString("flutter.WeekRecordWidgetData", new JSONObject().put("weekCount", 1)
        .put("todayDate", "2026-12-15").put("days", days).toString()).commit();
    View view = add(WeekRecordWidgetMediumProvider.class, R.layout.week_record_widget_medium);

    assertEquals("2026/12/15", text(view, R.id.med_header_date));
    assertEquals("1", text(view, R.id.med_num));
    // future: grey rounded cell, dim text
    assertEquals(R.drawable.week_cell_rounded, background(view, CELLS[0]));
    assertEquals(0x99000000, textColor(view, DATES[0]));
    // a photo: the picture, white text
    assertEquals(LEAF, pixel(view, IMGS[1]));
    assertEquals(0xFFFFFFFF, textColor(view, DATES[1]));
    // today without a photo: gold cell, white text
    assertEquals(R.drawable.week_cell_rounded_gold, background(view, CELLS[2]));
    assertEquals(0xFFFFFFFF, textColor(view, DATES[2]));
    // past without a photo: the white board on a clear cell
    assertEquals(0xFFFFFFFF, pixel(view, R.id.med_board3));
    assertEquals(0, ((ColorDrawable) view.findViewById(CELLS[3]).getBackground()).getColor());

    String[] weekdays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    // The third cell holds today, so its weekday follows the device clock; DAY_OF_WEEK 1 is
    // Sunday, which indexes the array at 0.
    assertEquals(weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], text(view, R.id.med_week2));

    // performClick returns false when no click listener is set, so the future and photo cells take
    // no tap.
    assertFalse(view.findViewById(CELLS[0]).performClick());
    assertFalse(view.findViewById(CELLS[1]).performClick());
    assertEquals("mimas://weekrecord?action=post&date=" + day(0), tap(view, CELLS[2]).getDataString());
    assertEquals("mimas://weekrecord?action=post&date=" + day(-1), tap(view, CELLS[3]).getDataString());
  }

  private static JSONObject day(int plus, boolean hasImage, String url) throws Exception {
    // dayLabel is the two-digit day of month, cut from the yyyy-MM-dd string from index 8 on.
    return new JSONObject().put("date", day(plus)).put("dayLabel", day(plus).substring(8))
        .put("hasImage", hasImage).put("isToday", plus == 0).put("url", url);
  }

  private static int background(View view, int id) {
    Drawable drawable = view.findViewById(id).getBackground();
    // Robolectric records which resource a drawable was created from, so backgrounds are compared
    // by resource id.
    return Shadows.shadowOf(drawable).getCreatedFromResId();
  }
}

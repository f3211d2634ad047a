/*
 * Checks the large week widget with and without cached week data. With today's photo it shows that
 * image, the date label and the week count, and a tap opens MainActivity through the home_widget
 * launch action to share today. With no data it shows the default image and a zero count, and a
 * tap opens the app to post today.
 */
package com.valrivio.mimas;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import com.valrivio.moment.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WeekRecordWidgetProviderTest extends WidgetTestSupport {
  @Test
  public void showsTodaysPhotoAndOpensTheAppToShareIt() throws Exception {
    prefs().edit().putString("flutter.WeekRecordWidgetData", new JSONObject().put("hasToday", true)
        .put("todayUrl", "/pics/sea.png").put("dateLabel", "2026/12/15 周二").put("weekCount", 3)
        .put("todayDate", "2026-12-15").toString()).commit();
    View view = add(WeekRecordWidgetProvider.class, R.layout.week_record_widget);
    assertEquals(SEA, pixel(view, R.id.week_widget_photo));
    assertEquals("2026/12/15 周二", text(view, R.id.week_widget_date));
    assertEquals("3", text(view, R.id.week_widget_num));
    Intent intent = tap(view, R.id.week_widget_root);
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("es.antonborri.home_widget.action.LAUNCH", intent.getAction());
    assertEquals("mimas://weekrecord?action=share&date=2026-12-15", intent.getDataString());
    // Starting MainActivity with the tap's intent shows that the link reaches getIntent unchanged.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    assertEquals("mimas://weekrecord?action=share&date=2026-12-15", activity.getIntent().getDataString());
  }

  @Test
  public void withoutDataShowsTheDefaultImageAndOpensTheAppToPost() throws Exception {
    View view = add(WeekRecordWidgetProvider.class, R.layout.week_record_widget);
    assertEquals(0xFFA1887F, pixel(view, R.id.week_widget_photo));
    assertEquals("0", text(view, R.id.week_widget_num));
    // With no stored todayDate, the post date follows the device's today.
    assertEquals("mimas://weekrecord?action=post&date=" + day(0), tap(view, R.id.week_widget_root).getDataString());
  }
}

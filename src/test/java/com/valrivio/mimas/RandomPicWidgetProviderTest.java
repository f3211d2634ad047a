/*
 * Adds the random-photo widgets against the local backend and checks the photo, its date label and
 * the detail link a tap opens. The pick is kept for the day, and a failed download falls back to
 * the last image shown.
 */
package com.valrivio.mimas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import app.widget.DailyPhotoCache;
import com.valrivio.moment.R;
import java.io.File;
import org.junit.Test;

/** W5 random-photo widget, large and small. */
public class RandomPicWidgetProviderTest extends WidgetTestSupport {
  @Test
  public void showsOneRandomPhotoADayWithItsDateAndDetailLink() throws Exception {
    user();
    picture("2024-03-09", "pics/sea.png");
    View view = add(RandomPicWidgetProvider.class, R.layout.random_pic_widget);
    assertEquals("随机回顾 2024/03/09 10:00:00", text(view, R.id.widget_date_text));
    assertEquals(SEA, pixel(view, R.id.widget_photo));
    Intent intent = tap(view, R.id.widget_root);
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("mimas://weekrecord?action=detail&date=2024-03-09%2010%3A00%3A00&url=pics%2Fsea.png", intent.getDataString());

    // The day's pick is kept: the backend is not asked again.
    new File(data, "pictures.json").delete();
    // pictures.json is rewritten holding both pictures, so a fresh random pick could be either
    // one; the old label shows that the day's pick was reused.
    picture("2025-05-05", "pics/sun.png");
    view = add(RandomPicWidgetSmallProvider.class, R.layout.random_pic_widget_small);
    assertEquals("随机回顾 2024/03/09 10:00:00", text(view, R.id.widget_date_text));
    Bitmap photo = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_photo)).getDrawable()).getBitmap();
    // The small layout crops to a square, so width equals height.
    assertEquals(photo.getWidth(), photo.getHeight());
  }

  @Test
  public void withoutAUserShowsTheDefaultImageAndNoLink() throws Exception {
    View view = add(RandomPicWidgetProvider.class, R.layout.random_pic_widget);
    assertEquals("随机回顾", text(view, R.id.widget_date_text));
    // Without a user the widget shows the default image, whose centre is this solid colour.
    assertEquals(0xFF7986CB, pixel(view, R.id.widget_photo));
    assertNull(tap(view, R.id.widget_root).getData());
  }

  @Test
  public void aFailedDownloadFallsBackToTheLastGoodImage() throws Exception {
    user();
    picture("2024-03-09", "pics/sea.png");
    add(RandomPicWidgetProvider.class, R.layout.random_pic_widget);
    // Deletes today's cached render, named by layout id, date and _v5, and the source file as
    // well, so the next download returns 404.
    new File(context.getCacheDir(), "widget_cache/" + R.layout.random_pic_widget + "_" + DailyPhotoCache.getToday() + "_v5.png").delete();
    new File(data, "sea.png").delete();
    View view = add(RandomPicWidgetProvider.class, R.layout.random_pic_widget);
    assertEquals(SEA, pixel(view, R.id.widget_photo));
  }
}

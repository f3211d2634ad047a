/*
 * Adds both that-month widgets for one user with one picture, and checks that the membership flag
 * decides what they show. Without it they show the lock tip, the default image and a member link.
 * With it they show the backend's picture, its post time and a detail link with the date and url
 * encoded.
 */
package com.valrivio.mimas;

import static org.junit.Assert.assertEquals;

import android.view.View;
import com.valrivio.moment.R;
import org.junit.Test;

/** W6 that-month widget, large and small: members only. */
public class ThatMonthWidgetProviderTest extends WidgetTestSupport {
  @Test
  public void aNonMemberSeesTheLockAndTheMembershipLink() throws Exception {
    user();
    picture("2024-03-09", "pics/sea.png");
    for (View view : new View[] {add(ThatMonthWidgetProvider.class, R.layout.that_month_widget),
        add(ThatMonthWidgetSmallProvider.class, R.layout.that_month_widget_small)}) {
      assertEquals("会员专属，点击解锁", text(view, R.id.month_widget_tip));
      assertEquals(0xFF7986CB, pixel(view, R.id.month_widget_photo));
      assertEquals("mimas://weekrecord?action=member&date=", tap(view, R.id.month_widget_root).getDataString());
    }
  }

  @Test
  public void aMemberSeesThatMonthsPhotoAndItsDetailLink() throws Exception {
    user();
    picture("2024-03-09", "pics/sun.png");
    // This preference is the only setup that differs from the non-member test.
    prefs().edit().putBoolean("flutter.User_MemberShipFlag", true).commit();
    for (View view : new View[] {add(ThatMonthWidgetProvider.class, R.layout.that_month_widget),
        add(ThatMonthWidgetSmallProvider.class, R.layout.that_month_widget_small)}) {
      assertEquals("那年那月 2024/03/09 10:00:00", text(view, R.id.month_widget_tip));
      assertEquals(SUN, pixel(view, R.id.month_widget_photo));
      assertEquals("mimas://weekrecord?action=detail&date=2024-03-09%2010%3A00%3A00&url=pics%2Fsun.png",
          tap(view, R.id.month_widget_root).getDataString());
    }
  }
}

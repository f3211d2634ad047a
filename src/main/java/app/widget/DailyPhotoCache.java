package app.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.l_2;
import uk.m_2;

import xh.a_2;

import yh.l0_2;

import zg.s0_2;

/** Keeps one fetched photo per kind and day in shared preferences. */
public final class DailyPhotoCache {

    @l_2
    public static final DailyPhotoCache INSTANCE = new DailyPhotoCache();

    @l_2
    public static final String randomKind = "random";

    @l_2
    public static final String thatMonthKind = "that_month";

    @l_2
    public static final String widgetPrefsName = "widget_daily_photo";

    @l_2
    public static final Object lock = new Object();

    @l_2
    public final String getToday() {
        // Day key as yyyy-MM-dd in the default time zone, so entries expire at local midnight; the
        // fixed locale keeps the key format independent of the user's locale.
        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        l0_2.o(format, "format(...)");
        return format;
    }

    @m_2
    public final s0_2<String, String> getCachedPhoto(@l_2 Context context, @l_2 String kind, @l_2 a_2<s0_2<String, String>> fetch) {
        l0_2.p(context, "context");
        l0_2.p(kind, "kind");
        l0_2.p(fetch, "fetch");
        SharedPreferences sharedPreferences = context.getSharedPreferences(widgetPrefsName, 0);
        String today = getToday();
        // One lock for all kinds, so concurrent callers never fetch twice at once or interleave
        // the three writes for a kind.
        synchronized (lock) {
            String savedDate = sharedPreferences.getString(kind + "_date", "");
            String savedUrl = sharedPreferences.getString(kind + "_url", "");
            if (savedUrl == null) {
                savedUrl = "";
            }
            // A hit needs today's date and a non-empty URL; an empty stored URL always forces a
            // fetch.
            if (l0_2.g(savedDate, today) && savedUrl.length() > 0) {
                String savedPostDate = sharedPreferences.getString(kind + "_postdate", "");
                return new s0_2<>(savedUrl, savedPostDate != null ? savedPostDate : "");
            }
            s0_2<String, String> result;
            // An exception from fetch is treated like a null result: null is returned and the
            // previous entry is kept.
            try {
                result = fetch.i();
            } catch (Exception e) {
                result = null;
            }
            if (result == null) {
                return null;
            }
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // these values for the next caller.
            sharedPreferences.edit()
                    .putString(kind + "_date", today)
                    .putString(kind + "_url", result.e())
                    .putString(kind + "_postdate", result.f())
                    .apply();
            return result;
        }
    }
}

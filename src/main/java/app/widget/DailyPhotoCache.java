/*
 * Keeps one photo URL and post date per kind for the current day in a private preferences file,
 * and calls the supplied fetch only when today's entry is missing. A single static lock covers the
 * read, the fetch and the write. Concurrent callers therefore wait, and a second caller for the
 * same kind finds the fresh entry instead of fetching again.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function0;

import kotlin.Pair;

/** Keeps one fetched photo per kind and day in shared preferences. */
public final class DailyPhotoCache {

    @NotNull
    public static final DailyPhotoCache INSTANCE = new DailyPhotoCache();

    @NotNull
    public static final String randomKind = "random";

    @NotNull
    public static final String thatMonthKind = "that_month";

    @NotNull
    public static final String widgetPrefsName = "widget_daily_photo";

    /**
     * Shared by every kind, so a slow fetch for one kind also delays callers asking for another.
     */
    @NotNull
    public static final Object lock = new Object();

    @NotNull
    public static String getToday() {
        // Uses the default time zone; the result is compared with the stored <kind>_date value.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    @Nullable
    public static Pair<String, String> getCachedPhoto(@NotNull Context context, @NotNull String kind, @NotNull Function0<Pair<String, String>> fetch) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(fetch, "fetch");
        SharedPreferences sharedPreferences = context.getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
        String today = getToday();
        synchronized (lock) {
            String savedDate = sharedPreferences.getString(kind + "_date", "");
            String savedUrl = sharedPreferences.getString(kind + "_url", "");
            if (savedUrl == null) {
                savedUrl = "";
            }
            // An entry with an empty URL counts as missing, so a fetch that returned an empty URL
            // runs again on the next call.
            if (today.equals(savedDate) && savedUrl.length() > 0) {
                String savedPostDate = sharedPreferences.getString(kind + "_postdate", "");
                return new Pair<>(savedUrl, savedPostDate != null ? savedPostDate : "");
            }
            Pair<String, String> result;
            try {
                result = fetch.invoke();
            } catch (Exception e) {
                result = null;
            }
            if (result == null) {
                return null;
            }
            // Keys take the kind as prefix, e.g. random_date, random_url and random_postdate;
            // apply updates memory at once and writes to disk later.
            sharedPreferences.edit()
                    .putString(kind + "_date", today)
                    .putString(kind + "_url", result.getFirst())
                    .putString(kind + "_postdate", result.getSecond())
                    .apply();
            return result;
        }
    }
}

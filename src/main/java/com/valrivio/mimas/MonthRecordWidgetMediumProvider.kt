/*
 * Renders the medium month-record home-screen widget, including the total record count and a tap
 * action that opens the app. onUpdate starts one background thread per widget id, and each thread
 * runs updateWidget, which calls buildMediumViews and pushes the result to AppWidgetManager.
 * buildMediumViews reads the user id, atlas id, cached record count and cached JSON from the
 * Flutter shared preferences. It then asks the backend for this month's recorded dates and the
 * total record count, and falls back to the cached JSON when no dates come back. From that it
 * fills the header, a Monday-first 6×7 calendar grid and the tap action. Both fetch methods block
 * on HTTP and return null on a non-200 reply or any exception, so the builder can keep its cached
 * values.
 */
package com.valrivio.mimas

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews
import com.valrivio.moment.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 月记录桌面小组件（Medium 尺寸）
 *
 * 显示今日日期、本月已记录天数/总天数、总记录数，以及本月日历（6 行 × 7 列）。
 * 点击打开 APP。
 */
class MonthRecordWidgetMediumProvider : AppWidgetProvider() {
    companion object {
        /**
         * Any exception from building is logged and swallowed, so updateAppWidget is not called
         * and the host receives no new views for that id.
         */
        fun updateWidget(manager: AppWidgetManager, appWidgetId: Int, provider: MonthRecordWidgetMediumProvider, context: Context) {
            try {
                val rv = provider.buildMediumViews(context, manager, appWidgetId)
                manager.updateAppWidget(appWidgetId, rv)
            } catch (e: Exception) {
                Log.i("MonthMedium", "build err ${e.message}")
            }
        }
    }

    /**
     * Returns the host-reported minimum width from the widget options, or the given default when
     * that option is absent.
     */
    fun getMinWidth(manager: AppWidgetManager, appWidgetId: Int, minWidth: Int): Int {
        val opts = manager.getAppWidgetOptions(appWidgetId)
        return opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth)
    }

    /**
     * Performs blocking network calls through the fetch methods, so it must run off the main
     * thread, as the threads started in onUpdate do.
     */
    fun buildMediumViews(context: Context, manager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.month_record_widget_medium)
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val widgetData = prefs.getString("flutter.MonthRecordWidgetData", "") ?: ""
        val userId = prefs.getString("flutter.UserID", "") ?: ""
        val altasId = prefs.getString("flutter.CurrentAltasID", "") ?: ""
        // Starts from the cached count and is replaced only when fetchRecordDays returns a
        // non-null value.
        var totalRecords = prefs.getLong("flutter.RecordCount", 0L)

        val now = Date()
        val cal = Calendar.getInstance().apply { time = now }
        val nowYear = cal.get(Calendar.YEAR)
        val nowMonth = cal.get(Calendar.MONTH) + 1
        // Number of days in the current month, for example 30 for a 30-day month; it bounds both
        // the API date range and the valid grid indexes.
        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val nowDay = cal.get(Calendar.DAY_OF_MONTH)

        // 计算本月日历首天所在的行偏移（0=周一开头）
        val firstDayCal = cal.clone() as Calendar
        firstDayCal.set(Calendar.DATE, 1)
        val calIndexOfFirst = firstDayCal.get(Calendar.DAY_OF_WEEK)  // 1=周日..7=周六
        // Maps Calendar's Sunday=1..Saturday=7 to a Monday-first column: Monday gives 0 and
        // Saturday gives 5, and Sunday is special-cased to 6. For example, a month starting on
        // Wednesday (4) gets offset 2.
        val offset = if (calIndexOfFirst == Calendar.SUNDAY) 6 else calIndexOfFirst - Calendar.MONDAY

        // Grid dates, todayStr and the API postdate prefixes must all use the zero-padded
        // yyyy-MM-dd form, or the equality and contains checks below never match.
        val monthStr = nowMonth.toString().padStart(2, '0')
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now)
        val headerDate = String.format(Locale.CHINA, "%d 年 %02d 月 %02d 日", nowYear, nowMonth, nowDay)

        // 1. 从 API 拉本月打卡日期
        val apiDates = mutableSetOf<String>()
        if (userId.isNotEmpty()) {
            // The last date is not padded, but maxDay is always at least 28, so it already has two
            // digits.
            val dates = fetchRecordedDates(userId, altasId,
                "$nowYear-$monthStr-01",
                "$nowYear-$monthStr-$maxDay"
            )
            if (dates != null) apiDates.addAll(dates)
            // 顺便拉总记录数
            val days = fetchRecordDays(userId)
            // optInt yields 0 when data exists but lacks recordday, so in that case the total
            // shows 0 rather than the cached count.
            if (days != null) totalRecords = days.toLong()
        }
        Log.i("MonthMedium", "user=$userId atlas=$altasId recorded=${apiDates.size} total=$totalRecords")

        // API 无结果时解析缓存 JSON
        if (apiDates.isEmpty() && widgetData.isNotEmpty()) {
            try {
                val json = JSONObject(widgetData)
                val allDays = json.optJSONArray("days") ?: org.json.JSONArray()
                for (i in 0 until allDays.length()) {
                    allDays.getJSONObject(i).takeIf { it.optBoolean("hasImage") }?.let { apiDates.add(it.optString("date")) }
                }
            } catch (e: Exception) {}
        }

        // 2. Header
        rv.setTextViewText(R.id.mc2_date, headerDate)
        // The count is the size of a set, so duplicate dates from the API or the cache are counted
        // once.
        rv.setTextViewText(R.id.mc2_num, apiDates.size.toString())
        rv.setTextViewText(R.id.mc2_total, "/" + maxDay.toString())
        rv.setTextViewText(R.id.mc2_all, "总记录 $totalRecords")

        // 3. 填充 42 格日历（7×6）
        for (r in 0 until 6) {
            for (c in 0 until 7) {
                // Cell views are looked up by name at runtime; getIdentifier returns 0 for a name
                // the layout lacks, and such cells are skipped.
                val imgId = context.resources.getIdentifier("mc2_img_${r}_${c}", "id", context.packageName)
                val dayId = context.resources.getIdentifier("mc2_day_${r}_${c}", "id", context.packageName)
                if (imgId == 0 || dayId == 0) continue
                // Zero-based day index for this cell. With offset 2, cell (0,0) gives -2 and stays
                // blank, and (0,2) gives 0, which shows day 1. In a 31-day month, day 31 is index
                // 30, at (4,4) because 4*7+4-2 = 30.
                val dayNum = r * 7 + c - offset
                val inMonth = dayNum in 0 until maxDay
                if (inMonth) {
                    val dateStr = "$nowYear-$monthStr-${(dayNum + 1).toString().padStart(2, '0')}"
                    when {
                        // Today is checked first, so today shows gold even when it is also
                        // recorded.
                        dateStr == todayStr -> {
                            rv.setImageViewResource(imgId, R.drawable.month_circle_gold)
                            rv.setTextColor(dayId, Color.WHITE)
                        }
                        apiDates.contains(dateStr) -> {
                            rv.setImageViewResource(imgId, R.drawable.month_circle_green)
                            rv.setTextColor(dayId, Color.BLACK)
                        }
                        else -> {
                            rv.setImageViewResource(imgId, R.drawable.month_circle_gray)
                            rv.setTextColor(dayId, Color.BLACK)
                        }
                    }
                    rv.setTextViewText(dayId, (dayNum + 1).toString())
                } else {
                    // Cells before day 1 and after the last day are blanked, with no circle and no
                    // number.
                    rv.setImageViewResource(imgId, android.R.color.transparent)
                    rv.setTextViewText(dayId, "")
                }
            }
        }

        // 4. 打开 APP —— 跳 weekrecord 页
        val intent = Intent(context, MainActivity::class.java).apply {
            // The action and the weekrecord URI carrying action=monthHome are delivered with the
            // intent to MainActivity.
            action = "es.antonborri.home_widget.action.LAUNCH"
            data = android.net.Uri.parse("mimas://weekrecord?action=monthHome&date=")
        }
        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT
        // alone.
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        } else android.app.PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 400 together with the intent identifies this PendingIntent;
        // FLAG_UPDATE_CURRENT makes a later call reuse it with the new intent's extras.
        val pi = android.app.PendingIntent.getActivity(context, 400, intent, flags)
        rv.setOnClickPendingIntent(R.id.mc2_root, pi)

        return rv
    }

    /**
     * POSTs the atlas, the date range and the user id as JSON. On HTTP 200 it collects the first
     * ten characters (the yyyy-MM-dd part) of each item's postdate and skips shorter values. A
     * reply without a data array yields an empty set; any other status or exception yields null.
     */
    fun fetchRecordedDates(userId: String, altasId: String, first: String, last: String): Set<String>? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://api.example:8091/getPicInfosByRange")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            val body = JSONObject()
                .put("atlas", altasId).put("first_date", first).put("last_date", last).put("user_id", userId)
                .toString()
            // Writing the body sends the request, and reading responseCode then waits for the
            // reply; each phase is bounded by the 15-second timeouts above.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val d = JSONObject(resp).optJSONArray("data") ?: return emptySet()
                val r = mutableSetOf<String>()
                for (i in 0 until d.length()) {
                    val item = d.getJSONObject(i)
                    val pd = item.optString("postdate", "")
                    if (pd.length >= 10) { r.add(pd.substring(0, 10)) }
                }
                r
            } else null
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }

    /**
     * POSTs the user id and, on HTTP 200, returns data.recordday, or 0 when that field is missing.
     * It returns null when data is absent, the status is not 200, or anything throws.
     */
    fun fetchRecordDays(userId: String): Int? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://api.example:8091/getRecordDays")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            val body = JSONObject().put("user_id", userId).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(resp).optJSONObject("data")?.optInt("recordday", 0)
            } else null
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }

    /**
     * Each id gets its own thread because building blocks on network I/O; the threads run
     * independently and in no guaranteed order.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            logWidgetSize(manager, id, "MonthRecordWidgetMediumProvider")
            Thread { updateWidget(manager, id, this, context) }.start()
        }
    }

    /**
     * Logs the host-reported width and height bounds, with -1 for any option that is missing;
     * failures are ignored.
     */
    fun logWidgetSize(mgr: AppWidgetManager, id: Int, prefix: String) {
        try {
            val opts = mgr.getAppWidgetOptions(id)
            val tag = "$prefix minW=${opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,-1)} maxW=${opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,-1)} minH=${opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,-1)} maxH=${opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,-1)}"
            Log.i("WidgetSize", tag)
        } catch (e: Exception) {}
    }
}

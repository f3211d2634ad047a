/*
 * Renders the month-record home-screen widget: a date header, the count of recorded days over the
 * month length, and a Monday-first 6×7 calendar. onUpdate starts one background thread per widget
 * id, and each thread runs updateWidget, which calls buildRemoteViews and hands the result to
 * AppWidgetManager. buildRemoteViews reads the user id, atlas id and cached JSON from the Flutter
 * shared preferences. It then fetches this month's recorded dates from the backend and uses the
 * cached JSON only when that yields nothing. No tap action is attached to these views.
 */
package com.valrivio.mimas

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import com.valrivio.moment.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 月记录桌面小组件
 *
 * 显示今日日期、本月已记录天数/总天数，以及本月日历（6 行 × 7 列）。
 * 已记录日期从后端 API 拉取。
 */
class MonthRecordWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Any exception is swallowed without logging, and no update is sent for that id.
         */
        fun updateWidget(
            manager: AppWidgetManager,
            appWidgetId: Int,
            provider: MonthRecordWidgetProvider,
            context: Context
        ) {
            try {
                val rv = provider.buildRemoteViews(context, manager, appWidgetId)
                manager.updateAppWidget(appWidgetId, rv)
            } catch (e: Exception) {}
        }
    }

    /**
     * One thread per id, since building waits on the network and cannot run on the main thread.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (appWidgetId in ids) {
            Thread {
                updateWidget(manager, appWidgetId, this, context)
            }.start()
        }
    }

    /**
     * Blocks on fetchRecordedDates, so callers must be on a background thread.
     */
    fun buildRemoteViews(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int
    ): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.month_record_widget)

        // 读 APP 写的 JSON + 后台 API
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val widgetData = prefs.getString("flutter.MonthRecordWidgetData", "") ?: ""
        val userId = prefs.getString("flutter.UserID", "") ?: ""
        val altasId = prefs.getString("flutter.CurrentAltasID", "") ?: ""

        val now = java.util.Date()
        val cal = Calendar.getInstance().apply { time = now }
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

        // 计算本月日历首天所在的行偏移（0=周一）
        val firstDayCal = cal.clone() as Calendar
        firstDayCal.set(Calendar.DATE, 1)

        val calIndexOfFirst = firstDayCal.get(Calendar.DAY_OF_WEEK)  // 1=周日..7=周六
        // Converts Calendar's Sunday=1..Saturday=7 to a Monday-first column: Monday gives 0 and
        // Sunday gives 6. For example, a month starting on Saturday (7) gets offset 5.
        val offset = if (calIndexOfFirst == Calendar.SUNDAY) 6 else calIndexOfFirst - Calendar.MONDAY
        val monthStr = month.toString().padStart(2, '0')
        // Must match the zero-padded yyyy-MM-dd form of the grid dates for the today check; the
        // header uses a separate slash format only for display.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now)
        val headerDate = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(now)

        // 从 API 拉本月打卡日期
        val apiDates = mutableSetOf<String>()
        if (userId.isNotEmpty()) {
            // The date range covers day 01 through the month's last day, which always has two
            // digits since maxDay is at least 28.
            val apiResult = fetchRecordedDates(userId, altasId,
                "$year-$monthStr-01",
                "$year-$monthStr-$maxDay"
            )
            // A null result (request failure) leaves the set empty, which triggers the cache
            // fallback below.
            if (apiResult != null) apiDates.addAll(apiResult)
        }

        // API 无结果时解析缓存 JSON
        if (apiDates.isEmpty() && widgetData.isNotEmpty()) {
            try {
                val json = JSONObject(widgetData)
                val days = json.optJSONArray("days") ?: org.json.JSONArray()
                for (i in 0 until days.length()) {
                    days.getJSONObject(i).takeIf { it.optBoolean("hasImage") }?.let { apiDates.add(it.optString("date")) }
                }
            } catch (e: Exception) {}
        }

        // 3. Header
        rv.setTextViewText(R.id.mc_header_date, headerDate)
        // The count is the set size, so a date present more than once counts once.
        rv.setTextViewText(R.id.mc_num, apiDates.size.toString())
        rv.setTextViewText(R.id.mc_total, "/" + maxDay)

        // 4. 填充 42 格日历（6行×7列）
        for (r in 0 until 6) {
            for (c in 0 until 7) {
                // getIdentifier returns 0 for a cell missing from the layout, and that cell is
                // skipped.
                val imgId = context.resources.getIdentifier("mc_img_${r}_${c}", "id", context.packageName)
                val dayId = context.resources.getIdentifier("mc_day_${r}_${c}", "id", context.packageName)
                if (imgId == 0 || dayId == 0) continue
                // With offset 5, cells (0,0) to (0,4) are negative and blank, and (0,5) shows day
                // 1. A 31-day month then ends at index 30, at cell (5,0), which is why six rows
                // are needed.
                val dayNum = (r * 7 + c) - offset  // 0 起始
                val inMonth = dayNum in 0 until maxDay
                if (inMonth) {
                    val dateStr = "$year-$monthStr-${(dayNum + 1).toString().padStart(2, '0')}"
                    when {
                        // Today takes priority over recorded, so a recorded today still shows gold
                        // with white text.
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
                    // Cells outside the month get no circle and no number.
                    rv.setImageViewResource(imgId, android.R.color.transparent)
                    rv.setTextViewText(dayId, "")
                }
            }
        }

        return rv
    }

    /**
     * 从后端拉本月打卡日期，back ground thread 调用
     */
    fun fetchRecordedDates(userId: String, altasId: String, first: String, last: String): Set<String>? {
        // On HTTP 200 it returns the yyyy-MM-dd prefix of each item's postdate, skipping values
        // shorter than ten characters. A reply without a data array yields an empty set; any other
        // status or exception yields null.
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
                .put("atlas", altasId)
                .put("first_date", first)
                .put("last_date", last)
                .put("user_id", userId)
                .toString()
            // Writing the body sends the POST, and reading responseCode waits for the reply within
            // the 15-second timeouts.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            if (code == 200) {
                val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(resp)
                val data = json.optJSONArray("data") ?: return emptySet()
                val result = mutableSetOf<String>()
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    val pd = item.optString("postdate", "")
                    if (pd.length >= 10) {
                        result.add(pd.substring(0, 10))
                    }
                }
                result
            } else null
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }
}

/*
 * Renders a seven-day home-screen widget from a JSON snapshot that the Flutter side stores in
 * shared preferences. onUpdate starts one background thread per widget id, and each thread runs
 * the companion updateWidget, which builds the views and pushes them to AppWidgetManager.
 * buildRemoteViews reads the header values and the days array, sizes images from the widget's
 * reported minimum width, then styles each of the seven cells as future, photo, today or
 * past-empty. Photos are downloaded synchronously by loadBitmap and centre-cropped by
 * cropAndScaleBitmap. Past or today cells without a photo get a tap intent that opens MainActivity
 * with a record deep link for that date.
 */
package com.valrivio.mimas

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.valrivio.moment.R
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 中型主屏小组件：一周7天展示。
 * - 有图：显示图片
 * - 未来日期：圆角底，不显示图片
 * - 今天无图：金色底
 * - 过去无图：显示默认板子图
 * 点击非未来且无图的格子 → 对应日期的记录页面
 */
class WeekRecordWidgetMediumProvider : AppWidgetProvider() {

    companion object {
        /**
         * Runs on the worker thread. Any exception from building the views is caught and only
         * logged, so the widget keeps showing its previous views. That includes a JSONException
         * from a days element that is not an object.
         */
        fun updateWidget(
            provider: WeekRecordWidgetMediumProvider,
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val rv = provider.buildRemoteViews(context, appWidgetManager, appWidgetId)
                if (rv != null) {
                    appWidgetManager.updateAppWidget(appWidgetId, rv)
                }
            } catch (e: Exception) {
                Log.i("WeekMediumWidget", "update err ${e.message}")
            }
        }
    }

    /**
     * 小组件最小宽度（dp），取不到时用默认值。
     */
    private fun getWidgetMinWidth(manager: AppWidgetManager, appWidgetId: Int, defaultValue: Int): Int {
        // The bundle holds the width the launcher currently reports, in dp. defaultValue is
        // returned when that key is absent.
        return manager.getAppWidgetOptions(appWidgetId)
            .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaultValue)
    }

    private fun buildImageUrl(url: String): String {
        // Paths starting with http are kept as they are. Other paths get the fixed host prefix
        // with their leading slashes removed, so "a/b.jpg" and "/a/b.jpg" give the same URL. The
        // fixed suffix is appended in both cases.
        val base = if (url.startsWith("http")) {
            url
        } else {
            "https://cdn.example/" + url.trimStart('/')
        }
        return base + "!200_200"
    }

    /**
     * 直接构建 RemoteViews。
     */
    private fun buildRemoteViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.week_record_widget_medium)

        // ── 1. 读 SharedPreferences ──
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A missing key gives an empty string, which skips parsing and leaves every value below at
        // its default.
        val dataJson = prefs.getString("flutter.WeekRecordWidgetData", "") ?: ""

        var todayDateStr = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(Date())
        var daysArray = JSONArray()
        var weekCount = 0

        if (dataJson.isNotEmpty()) {
            // Only the JSONObject constructor can throw here, because the opt* reads return
            // defaults. A malformed snapshot therefore leaves the device date, a count of 0 and an
            // empty days array.
            try {
                val json = JSONObject(dataJson)
                weekCount = json.optInt("weekCount", 0)
                // todayDate 按 yyyy-MM-dd 取年月日
                if (json.has("todayDate")) {
                    val rawToday = json.optString("todayDate")
                    // Slices by position and assumes yyyy-MM-dd: characters 0-3, 5-6 and 8-9
                    // become yyyy/MM/dd. Separators are not checked.
                    if (rawToday.length >= 10) {
                        // 转换为 yyyy/MM/dd 格式显示在 header
                        todayDateStr = "${rawToday.substring(0, 4)}/${rawToday.substring(5, 7)}/${rawToday.substring(8, 10)}"
                    }
                }
                daysArray = json.optJSONArray("days") ?: JSONArray()
            } catch (_: Exception) {}
        }

        // ── 2. 默认板子图（一次性加载，各格子共享）──
        val density = context.resources.displayMetrics.density
        // The minimum width minus 40 dp is split over 7 cells, converted to px and clamped to
        // 48..180. Example: the 250 dp default gives 210/7 = 30 dp, which is 60 px at density 2.0.
        // A 110 dp widget gives 10 dp, or 20 px, which is raised to 48.
        val widgetWidthDp = getWidgetMinWidth(appWidgetManager, appWidgetId, 250) - 40
        val cellWidthDp = widgetWidthDp / 7f
        val imageSizePx = (cellWidthDp * density).toInt().coerceIn(48, 180)

        // Decoded and cropped once, then shared by every past empty cell and used as the fallback
        // when a photo fails. It is null if the resource cannot be decoded as a bitmap.
        val boardBitmap: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.boardwhite)
            ?.let { cropAndScaleBitmap(it, imageSizePx) }

        // ── 3. Header ──
        rv.setTextViewText(R.id.med_header_date, todayDateStr)
        rv.setTextViewText(R.id.med_num, weekCount.toString())

        // ── 4. 逐格处理 ──
        val cellIds = intArrayOf(
            R.id.med_cell0, R.id.med_cell1, R.id.med_cell2, R.id.med_cell3,
            R.id.med_cell4, R.id.med_cell5, R.id.med_cell6
        )
        val imgIds = intArrayOf(
            R.id.med_img0, R.id.med_img1, R.id.med_img2, R.id.med_img3,
            R.id.med_img4, R.id.med_img5, R.id.med_img6
        )
        val boardIds = intArrayOf(
            R.id.med_board0, R.id.med_board1, R.id.med_board2, R.id.med_board3,
            R.id.med_board4, R.id.med_board5, R.id.med_board6
        )
        val dateIds = intArrayOf(
            R.id.med_date0, R.id.med_date1, R.id.med_date2, R.id.med_date3,
            R.id.med_date4, R.id.med_date5, R.id.med_date6
        )
        val weekIds = intArrayOf(
            R.id.med_week0, R.id.med_week1, R.id.med_week2, R.id.med_week3,
            R.id.med_week4, R.id.med_week5, R.id.med_week6
        )

        // All seven layout slots are visited. Entries after the seventh are ignored, and slots
        // with no entry only have their date text blanked.
        for (i in 0 until 7) {
            val cellId = cellIds[i]
            val imgId = imgIds[i]
            val dateId = dateIds[i]

            if (i < daysArray.length()) {
                val day = daysArray.getJSONObject(i)
                val date = day.optString("date")
                val dayLabel = day.optString("dayLabel", "")
                val hasImage = day.optBoolean("hasImage", false)
                val isToday = day.optBoolean("isToday", false)
                val imageUrl = day.optString("url", "")
                // 非未来且无图的格子可点击去记录
                val clickable = !isFutureDate(date) && !hasImage

                val boardId = boardIds[i]

                // 有图、今天或未来的格子不显示板子，清掉可能残留的旧 bitmap
                if (hasImage || isToday || isFutureDate(date)) {
                    rv.setImageViewResource(boardId, android.R.color.transparent)
                }

                // 日期 / 星期文字
                rv.setTextViewText(dateId, dayLabel)
                // The weekday comes from parsing the entry's date, not from dayLabel. An empty or
                // unparseable date gives an empty label.
                rv.setTextViewText(weekIds[i], getWeekdayLabel(date))

                // Branch order decides the style. A future date wins even when hasImage is set,
                // and a photo wins over isToday, so a today cell with a photo gets white text but
                // no gold background.
                if (isFutureDate(date)) {
                    // 未来：圆角底 + 灰字，不显示图片
                    rv.setInt(cellIds[i], "setBackgroundResource", R.drawable.week_cell_rounded)
                    rv.setTextColor(dateId, 0x99000000.toInt())
                    rv.setImageViewResource(imgId, android.R.color.transparent)
                } else if (hasImage) {
                    // 有图：加载图片并居中裁剪，失败时用板子图
                    val loadedBmp = loadBitmap(buildImageUrl(imageUrl))
                    val photoBmp = loadedBmp?.let { cropAndScaleBitmap(it, imageSizePx) }
                    // When neither the photo nor the board fallback exists, the image view is not
                    // touched.
                    if (photoBmp != null) {
                        rv.setImageViewBitmap(imgId, photoBmp)
                    } else if (boardBitmap != null) {
                        rv.setImageViewBitmap(imgId, boardBitmap)
                    }
                    rv.setTextColor(dateId, Color.WHITE)
                } else if (isToday) {
                    // 今天无图：金色底 + 白字
                    rv.setInt(cellIds[i], "setBackgroundResource", R.drawable.week_cell_rounded_gold)
                    rv.setTextColor(dateId, Color.WHITE)
                    rv.setImageViewResource(imgId, android.R.color.transparent)
                } else {
                    // 过去无图：透明底 + 板子图 + 灰字
                    rv.setImageViewResource(imgId, android.R.color.transparent)
                    if (boardBitmap != null) {
                        rv.setImageViewBitmap(boardIds[i], boardBitmap)
                    } else {
                        rv.setImageViewResource(boardIds[i], R.drawable.boardwhite)
                    }
                    rv.setInt(cellIds[i], "setBackgroundColor", Color.TRANSPARENT)
                    rv.setTextColor(dateId, 0x99000000.toInt())
                }

                // 点击
                if (clickable) {
                    // The raw date string goes into the query without encoding. MainActivity
                    // receives it through the intent data.
                    val uri = Uri.parse("mimas://weekrecord?action=post&date=$date")
                    val intent = Intent(context, MainActivity::class.java).apply {
                        action = "es.antonborri.home_widget.action.LAUNCH"
                        data = uri
                    }
                    // Request code i+100 gives each slot its own PendingIntent, and
                    // FLAG_UPDATE_CURRENT refreshes a matching existing one. FLAG_IMMUTABLE exists
                    // only from API 23, hence the version check.
                    val pi = PendingIntent.getActivity(
                        context, i + 100, intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        else
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    rv.setOnClickPendingIntent(cellId, pi)
                }
            } else {
                rv.setTextViewText(dateId, "")
            }
        }

        return rv
    }

    /**
     * 将 Bitmap 裁剪为正方形（居中裁剪）并缩放至目标像素大小。
     * 不做圆角处理，直接方形输出。
     */
    private fun cropAndScaleBitmap(source: Bitmap, targetSize: Int): Bitmap {
        // Centre-crops to the shorter side. For example, a 300x200 source gives size 200, x = 50
        // and y = 0. Scaling is skipped when the crop already equals targetSize.
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val cropped = Bitmap.createBitmap(source, x, y, size, size)
        return if (cropped.width != targetSize) {
            Bitmap.createScaledBitmap(cropped, targetSize, targetSize, true)
        } else {
            cropped
        }
    }

    private fun loadBitmap(urlString: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            // Callers only ever get a bitmap or null. decodeStream returns null for data it cannot
            // decode, every exception is logged and mapped to null, and the connection is closed
            // in all cases.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.connect()
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.i("WeekMediumWidget", "img err ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun logWidgetSize(manager: AppWidgetManager, appWidgetId: Int, name: String) {
        try {
            val options = manager.getAppWidgetOptions(appWidgetId)
            // A value of -1 marks any size option the launcher did not report. Failures here are
            // swallowed.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1)
            val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1)
            val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1)
            Log.i("WidgetSize", "$name minW=$minWidth maxW=$maxWidth minH=$minHeight maxH=$maxHeight")
        } catch (_: Exception) {}
    }

    private fun getWeekdayLabel(dateStr: String): String {
        return try {
            val cal = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            cal.time = sdf.parse(dateStr)
            // Any value not matched above, Sunday included, maps to 周日.
            when (cal.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "周一"
                Calendar.TUESDAY -> "周二"
                Calendar.WEDNESDAY -> "周三"
                Calendar.THURSDAY -> "周四"
                Calendar.FRIDAY -> "周五"
                Calendar.SATURDAY -> "周六"
                else -> "周日"
            }
        } catch (_: Exception) { "" }
    }

    private fun isFutureDate(dateStr: String): Boolean {
        return try {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            // Zero-padded yyyy-MM-dd strings sort lexicographically in date order. An empty string
            // sorts before today, so it counts as not future and its cell becomes clickable when
            // it has no photo.
            dateStr.compareTo(today) > 0
        } catch (_: Exception) { false }
    }

    private fun updateWidgetAsync(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // The worker thread keeps the blocking image downloads off the main thread, where Android
        // forbids network access.
        Thread { updateWidget(this@WeekRecordWidgetMediumProvider, context, appWidgetManager, appWidgetId) }.start()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidgetAsync(context, appWidgetManager, appWidgetId)
        }
    }
}

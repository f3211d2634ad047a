/*
 * Renders a single-photo widget from the same shared-preferences JSON snapshot, reading only
 * today's fields. onUpdate logs each widget's size options and starts a thread that runs the
 * companion updateWidget, which builds and pushes the views and logs any exception.
 * buildRemoteViews downloads today's photo when one is flagged and falls back to a bundled
 * drawable. It shapes the image into a rounded square with roundToSquareBitmap and fills in the
 * header date and the weekly count. A tap anywhere on the root opens MainActivity with a share or
 * post deep link for today's date.
 */
package com.valrivio.mimas

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.valrivio.moment.R
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class WeekRecordWidgetProvider : AppWidgetProvider() {

  companion object {
    fun updateWidget(
      appWidgetManager: AppWidgetManager,
      appWidgetId: Int,
      provider: WeekRecordWidgetProvider,
      context: Context
    ) {
      try {
        val views = provider.buildRemoteViews(context, appWidgetManager, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
      } catch (e: Exception) {
        Log.i("WeekRecordWidget", "update err ${e.message}")
      }
    }
  }

  private fun getWidgetMinWidth(
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    defaultValue: Int
  ): Int {
    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
    return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaultValue)
  }

  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    for (appWidgetId in appWidgetIds) {
      logWidgetSize(appWidgetManager, appWidgetId, "WeekRecordWidgetProvider")
      // Each widget gets its own thread, so the blocking download in loadBitmap stays off the main
      // thread.
      Thread {
        updateWidget(appWidgetManager, appWidgetId, this@WeekRecordWidgetProvider, context)
      }.start()
    }
  }

  private fun logWidgetSize(appWidgetManager: AppWidgetManager, appWidgetId: Int, name: String) {
    try {
      val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
      val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1)
      val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1)
      val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1)
      val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1)
      Log.i("WidgetSize", "$name minW=$minWidth maxW=$maxWidth minH=$minHeight maxH=$maxHeight")
    } catch (_: Exception) {
    }
  }
  private fun buildRemoteViews(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
  ): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.week_record_widget)

    val defaultResId = R.drawable.record_data

    val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val dataJson = prefs.getString("flutter.WeekRecordWidgetData", "") ?: ""
    var hasToday = false
    var todayUrl = ""
    var dateLabel = getTodayLabel()
    var weekCount = 0
    var todayDate = getTodayDate()

    if (dataJson.isNotEmpty()) {
      try {
        // Only the constructor can throw, and the opt* fallbacks match the defaults above. A
        // missing key and a broken snapshot therefore both give the device's date label, today's
        // date and a count of 0.
        val json = JSONObject(dataJson)
        hasToday = json.optBoolean("hasToday", false)
        todayUrl = json.optString("todayUrl", "")
        dateLabel = json.optString("dateLabel", getTodayLabel())
        weekCount = json.optInt("weekCount", 0)
        todayDate = json.optString("todayDate", getTodayDate())
      } catch (e: Exception) {
        // ignore
      }
    }

    // A photo is fetched only when hasToday is true and todayUrl is non-empty. A failed download
    // and a missing photo both fall back to the bundled drawable.
    val imageUrl = if (hasToday && todayUrl.isNotEmpty()) buildImageUrl(todayUrl) else null
    val bitmap = if (imageUrl != null) loadBitmap(imageUrl) else null
    val finalBitmap = bitmap ?: BitmapFactory.decodeResource(context.resources, defaultResId)

    // finalBitmap is null only when the drawable cannot be decoded as a bitmap. In that case the
    // resource is set directly, without rounding.
    if (finalBitmap != null) {
      // This gives a 60 dp square with 5 dp corners. At density 3.0 that is 180 px with a 15 px
      // radius.
      val roundedBitmap = roundToSquareBitmap(finalBitmap, context, 60f, 5f)
      views.setImageViewBitmap(R.id.week_widget_photo, roundedBitmap)
    } else {
      views.setImageViewResource(R.id.week_widget_photo, defaultResId)
    }

    views.setTextViewText(R.id.week_widget_date, dateLabel)
    views.setTextViewText(R.id.week_widget_num, weekCount.toString())

    // The action follows hasToday, not whether the photo actually loaded, so a failed download
    // still links to share.
    val action = if (hasToday) "share" else "post"
    val uri = Uri.parse("mimas://weekrecord?action=$action&date=$todayDate")
    val intent = Intent(context, MainActivity::class.java).apply {
      this.action = "es.antonborri.home_widget.action.LAUNCH"
      data = uri
    }
    // Request code 0 with FLAG_UPDATE_CURRENT refreshes the single tap intent on each update.
    // FLAG_IMMUTABLE is added only where API 23 or later supports it.
    val pendingIntent = PendingIntent.getActivity(
      context,
      0,
      intent,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      } else {
        PendingIntent.FLAG_UPDATE_CURRENT
      }
    )
    views.setOnClickPendingIntent(R.id.week_widget_root, pendingIntent)

    return views
  }

  private fun buildImageUrl(url: String): String {
    val base =
      if (url.startsWith("http")) {
        url
      } else {
        "https://cdn.example/" + url.trimStart('/')
      }
    // Same prefixing rule as in the seven-day widget, with a different fixed suffix.
    return "$base!500_500"
  }

  private fun loadBitmap(urlString: String): Bitmap? {
    var conn: HttpURLConnection? = null
    return try {
      val url = URL(urlString)
      conn = url.openConnection() as HttpURLConnection
      conn.connectTimeout = 15000
      conn.readTimeout = 15000
      conn.connect()
      // Same contract as in the seven-day widget: 15-second timeouts, null on any failure or
      // undecodable data, and the connection closed in every case.
      conn.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
      Log.i("WeekRecordWidget", "loadBitmap err ${e.message}")
      null
    } finally {
      conn?.disconnect()
    }
  }

  private fun roundToSquareBitmap(
    bitmap: Bitmap,
    context: Context,
    sizeDp: Float,
    radiusDp: Float
  ): Bitmap {
    val density = context.resources.displayMetrics.density
    // Clamped to at least 1 px, because Bitmap.createBitmap rejects a zero size.
    val sizePx = (sizeDp * density).toInt().coerceAtLeast(1)
    val radiusPx = radiusDp * density

    val size = minOf(bitmap.width, bitmap.height)
    val x = (bitmap.width - size) / 2
    val y = (bitmap.height - size) / 2
    val cropped = Bitmap.createBitmap(bitmap, x, y, size, size)

    val scaled =
      if (cropped.width == sizePx) cropped
      else Bitmap.createScaledBitmap(cropped, sizePx, sizePx, true)

    // The ARGB_8888 output starts fully transparent, so pixels outside the rounded clip stay
    // transparent. With a radius of 0 the clip is skipped and the whole square is drawn.
    val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    if (radiusPx > 0f) {
      val path = Path()
      val rect = RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat())
      path.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW)
      canvas.clipPath(path)
    }
    canvas.drawBitmap(scaled, 0f, 0f, paint)
    return output
  }

  private fun getTodayDate(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    return sdf.format(Date())
  }

  private fun getTodayLabel(): String {
    val todayDate = Date()
    val formatter = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA)
    val datePart = formatter.format(todayDate)
    val weekdayFormatter = SimpleDateFormat("EEEE", Locale.CHINA)
    val weekdayName = weekdayFormatter.format(todayDate)
    // With Locale.CHINA, EEEE gives 星期X, which the map shortens to 周X. Any other name is kept
    // unchanged, so the label reads "yyyy/MM/dd 周X".
    val weekdayShort =
      mapOf(
        "星期一" to "周一",
        "星期二" to "周二",
        "星期三" to "周三",
        "星期四" to "周四",
        "星期五" to "周五",
        "星期六" to "周六",
        "星期日" to "周日"
      )[weekdayName] ?: weekdayName
    return "$datePart $weekdayShort"
  }
}

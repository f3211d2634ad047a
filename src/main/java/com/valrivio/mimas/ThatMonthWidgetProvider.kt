/*
 * Builds the home-screen widget that shows one photo with its post date, or a placeholder inviting
 * the user to unlock it. Each widget id is refreshed on its own background thread. The thread
 * reads the user id, atlas and membership flag from shared preferences, gets a photo URL and date
 * through DailyPhotoCache, downloads the image, and reshapes it to the layout's aspect ratio with
 * rounded corners. Processed images are cached as PNG files under the layout id, one for today and
 * one as the last good image. The click target depends on which case was reached.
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
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.widget.RemoteViews
import app.widget.DailyPhotoCache
import com.valrivio.moment.R
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

open class ThatMonthWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (appWidgetId in ids) {
            // buildViews does network and file work, so each id gets its own thread; the threads
            // run in no fixed order.
            Thread { updateWidget(context, manager, appWidgetId) }.start()
        }
    }

    /**
     * Any exception from building or pushing the views is logged and dropped, so a failed refresh
     * leaves the widget as it was.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = buildViews(context, appWidgetManager, appWidgetId)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            android.util.Log.i("ThatMonthWidget", "update err " + e.message)
        }
    }

    /**
     * Image fallback order is today's cached file, then a fresh download, then the last valid
     * file, then the placeholder.
     */
    fun buildViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val layout = getLayoutId()
        val views = RemoteViews(context.packageName, layout)

        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val userId = prefs.getString("flutter.UserID", "") ?: ""
        val atlasId = prefs.getString("flutter.CurrentAltasID", "") ?: ""
        val isMember = prefs.getBoolean("flutter.User_MemberShipFlag", false)

        // A missing user id or a non-member gets the placeholder and a deep link to the membership
        // action; no fetch or download happens.
        if (userId.isEmpty() || !isMember) {
            showPlaceholder(context, views)
            views.setTextViewText(R.id.month_widget_tip, "会员专属，点击解锁")
            views.setTextColor(R.id.month_widget_tip, 0xFFC49F68.toInt())
            val intentUri = Uri.parse("mimas://weekrecord?action=member&date=")
            val intent = Intent(context, MainActivity::class.java)
            intent.action = "es.antonborri.home_widget.action.LAUNCH"
            intent.data = intentUri
            // The request codes 300, 301 and 302 keep the three click targets as separate
            // PendingIntents.
            views.setOnClickPendingIntent(R.id.month_widget_root,
                PendingIntent.getActivity(context, 300, intent, pendingIntentFlags()))
            return views
        }

        // Clears the locked-state tip; it stays empty if no picture URL is found below.
        views.setTextViewText(R.id.month_widget_tip, "")

        // 优先取当日缓存，没有则请求接口
        val cached = DailyPhotoCache.getCachedPhoto(context, "that_month") {
            // This lambda is the fetcher handed to DailyPhotoCache; the result is a Pair of URL
            // and post date, or null.
            fetchRandomPic(atlasId, userId)
        }
        val picUrl = cached?.first ?: ""

        // Keys start with the layout id, so each layout subclass keeps its own files, and the
        // "_v5" suffix separates them from files with other suffixes.
        val cacheKey = "${layout}_${DailyPhotoCache.getToday()}_v5"
        val lastValidKey = "${layout}_last_v5"

        // 今日缓存存在 → 直接使用，不触发下载
        if (!loadCachedBitmap(context, views, R.id.month_widget_photo, cacheKey)) {
            // 今日无缓存 → 下载新图
            val raw = if (picUrl.isNotEmpty()) downloadBitmap(picUrl) else null
            val bmp = if (raw != null) {
                // Only the small month layout is cropped to a centre square here;
                // prepareWidgetBitmap still crops every image to its target ratio.
                if (layout == R.layout.that_month_widget_small) cropToSquare(raw) else raw
            } else null
            if (bmp != null) {
                val widgetBmp = prepareWidgetBitmap(bmp, layout, context)
                views.setImageViewBitmap(R.id.month_widget_photo, widgetBmp)
                saveBitmap(context, cacheKey, widgetBmp)
                saveBitmap(context, lastValidKey, widgetBmp)
                // Keeps just today's file and the last valid file for this layout and removes
                // older dated files.
                deleteStaleCache(context, listOf(cacheKey, lastValidKey))
            } else if (!loadCachedBitmap(context, views, R.id.month_widget_photo, lastValidKey)) {
                showPlaceholder(context, views)
            }
        }

        // Without a URL the tap opens the main activity plainly, even if a cached image is being
        // shown.
        if (picUrl.isEmpty()) {
            val mainIntent = Intent(context, MainActivity::class.java)
            views.setOnClickPendingIntent(R.id.month_widget_root, PendingIntent.getActivity(context, 301, mainIntent, pendingIntentFlags()))
            return views
        }

        // 文字用原始 postdate 格式化，跳转用原始值
        val post = cached?.second ?: ""
        // Dashes become slashes, so "2019-05-03" is shown as "2019/05/03"; the deep link still
        // carries the raw date.
        val displayDate = post.replace("-", "/")
        views.setTextViewText(R.id.month_widget_tip, if (displayDate.isEmpty()) "那年那月" else "那年那月 $displayDate")
        views.setTextColor(R.id.month_widget_tip, Color.WHITE)
        // Both values are URI-encoded so slashes or ampersands in the URL cannot break the query
        // string.
        val intentUri = Uri.parse("mimas://weekrecord?action=detail&date=${Uri.encode(post)}&url=${Uri.encode(picUrl)}")
        val intent = Intent(context, MainActivity::class.java)
        intent.action = "es.antonborri.home_widget.action.LAUNCH"
        intent.data = intentUri
        views.setOnClickPendingIntent(R.id.month_widget_root, PendingIntent.getActivity(context, 302, intent, pendingIntentFlags()))
        return views
    }

    /**
     * Posts the atlas and author id as JSON and returns the "data" object's url and postdate. It
     * returns null on a non-200 status, a missing "data" object, an empty url or any exception.
     */
    fun fetchRandomPic(atlas: String, userId: String): Pair<String, String>? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("https://photos.example:8091/getPicRandomWidget").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            val body = JSONObject().put("atlas", atlas).put("author_id", userId).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val data = JSONObject(text).optJSONObject("data") ?: return null
            val url = data.optString("url", "")
            if (url.isNotEmpty()) Pair(url, data.optString("postdate", ""))
            else null
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            conn?.disconnect()
        }
    }

    fun showPlaceholder(context: Context, views: RemoteViews) {
        // If the drawable cannot be decoded as a bitmap, the resource is set directly without the
        // square crop or rounded corners.
        val coverBmp = BitmapFactory.decodeResource(context.resources, R.drawable.album_cover)
        if (coverBmp != null) {
            // 先裁成正方形，再按布局裁切比例并加圆角
            val cropped = cropToSquare(coverBmp)
            val processed = prepareWidgetBitmap(cropped, getLayoutId(), context)
            views.setImageViewBitmap(R.id.month_widget_photo, processed)
        } else {
            views.setImageViewResource(R.id.month_widget_photo, R.drawable.album_cover)
        }
    }

    /**
     * Subclasses override this to change the layout, which also changes the cache key prefix and
     * the small or large sizing.
     */
    open fun getLayoutId(): Int = R.layout.that_month_widget

    // ── 文件缓存 ──

    fun getCacheFile(context: Context, key: String): File {
        val dir = File(context.cacheDir, "widget_cache")
        // Creates the cache directory on demand so that writing the file cannot fail for a missing
        // folder.
        dir.mkdirs()
        return File(dir, "$key.png")
    }

    fun loadCachedBitmap(context: Context, views: RemoteViews, viewId: Int, cacheKey: String): Boolean {
        val file = getCacheFile(context, cacheKey)
        if (!file.exists()) return false
        // A file that exists but cannot be decoded counts as a miss, so the caller falls through
        // to the next source.
        val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return false
        views.setImageViewBitmap(viewId, bmp)
        return true
    }

    fun saveBitmap(context: Context, cacheKey: String, bitmap: Bitmap) {
        try {
            // Write failures are ignored; a missing file only means the next update downloads the
            // image again.
            FileOutputStream(getCacheFile(context, cacheKey)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (_: Exception) {}
    }

    fun deleteStaleCache(context: Context, keepKeys: List<String>) {
        try {
            val dir = File(context.cacheDir, "widget_cache")
            val prefix = "${getLayoutId()}_"
            dir.listFiles()?.forEach {
                val name = it.name.removeSuffix(".png")
                // Only this layout's files are affected, so other widgets' caches in the shared
                // directory are kept.
                if (name.startsWith(prefix) && name !in keepKeys) it.delete()
            }
        } catch (_: Exception) {}
    }

    // ── 图片处理 ──

    fun downloadBitmap(imageUrl: String): Bitmap? {
        // A value not starting with "http" is reduced to its last path segment and joined to a
        // fixed image host.
        val finalUrl = if (imageUrl.startsWith("http")) imageUrl else {
            "https://images.example/${imageUrl.substringAfterLast('/')}"
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(finalUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.connect()
            // decodeStream yields null for data that is not an image, which the caller treats like
            // a failed download.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    // 裁成中央正方形
    fun cropToSquare(bitmap: Bitmap): Bitmap {
        val size = minOf(bitmap.width, bitmap.height)
        // For 1200x800 the side is 800, left is 200 and top is 0.
        val left = (bitmap.width - size) / 2
        val top = (bitmap.height - size) / 2
        return Bitmap.createBitmap(bitmap, left, top, size, size)
    }

    // 限制尺寸 → 裁切到目标比例 → 圆角
    fun prepareWidgetBitmap(src: Bitmap, layoutId: Int, ctx: Context): Bitmap {
        val isSmall = layoutId == R.layout.random_pic_widget_small || layoutId == R.layout.that_month_widget_small
        // Caps the longest side. For example, 1280x960 on a large layout scales by 0.5 to 640x480.
        val outW = if (isSmall) 448 else 640
        val corner = if (isSmall) 8f else 20f

        // 限制最长边尺寸
        var scaled: Bitmap
        val maxDim = maxOf(src.width, src.height)
        if (maxDim > outW) {
            val s = outW.toFloat() / maxDim
            scaled = Bitmap.createScaledBitmap(src, (src.width * s).toInt(), (src.height * s).toInt(), true)
        } else {
            scaled = src
        }

        // 裁切到目标比例
        val targetRatio = if (isSmall) 1.0f else 2.1367521f
        val curRatio = scaled.width.toFloat() / scaled.height
        // Trims the excess width or height around the centre. Continuing the example, 640/480 is
        // below the target ratio, so h is 299 and top is (480-299)/2 = 90.
        if (curRatio > targetRatio) {
            val w = (scaled.height * targetRatio).toInt()
            scaled = Bitmap.createBitmap(scaled, (scaled.width - w) / 2, 0, w, scaled.height)
        } else if (curRatio < targetRatio) {
            val h = (scaled.width / targetRatio).toInt()
            scaled = Bitmap.createBitmap(scaled, 0, (scaled.height - h) / 2, scaled.width, h)
        }

        // 圆角
        val refW = if (isSmall) 110f else 320f
        // The radius scales with the output width against a reference width, so corners look alike
        // at any size. A large width of 640 gives 20*640/320 = 40 px, and a small width of 448
        // gives about 32.6 px.
        val r = corner * scaled.width / refW
        val result = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (r > 0) {
            val path = Path()
            path.addRoundRect(RectF(0f, 0f, scaled.width.toFloat(), scaled.height.toFloat()), r, r, Path.Direction.CW)
            // Drawing through the rounded clip leaves the corners transparent in the ARGB_8888
            // result.
            canvas.clipPath(path)
        }
        canvas.drawBitmap(scaled, 0f, 0f, paint)

        android.util.Log.i("WidgetImg", "layout=${ctx.resources.getResourceEntryName(layoutId)} in=${src.width}x${src.height} out=${result.width}x${result.height} aspect=$targetRatio")

        return result
    }

    /**
     * FLAG_IMMUTABLE is added only on API 23 and above, where the flag exists.
     */
    fun pendingIntentFlags() =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
}

/*
 * Builds a home-screen widget that shows a random photo. onUpdate starts one background thread per
 * widget id, and each thread runs buildRemoteViews. That method reads the user and atlas ids from
 * the shared preferences file, asks DailyPhotoCache for the "random" pick (which falls back to
 * fetchRandomPic over HTTP), then fills the photo, the title and the click action. Images are
 * cached as PNGs under widget_cache, with keys prefixed by the layout id: one key per day plus a
 * last-success key. Every downloaded or default image passes through prepareWidgetBitmap, and
 * subclasses change the layout only by overriding getLayoutId.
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
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import app.widget.DailyPhotoCache
import com.valrivio.moment.R
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

open class RandomPicWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget is built on its own thread because buildRemoteViews may do network and file I/O.
     * Errors are only logged, so a failed widget keeps its previous views.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            Thread {
                try {
                    val views = buildRemoteViews(context, appWidgetManager, widgetId)
                    appWidgetManager.updateAppWidget(widgetId, views)
                } catch (e: Exception) {
                    Log.i("RandomPicWidget", "update err ${e.message}")
                }
            }.start()
        }
    }

    fun buildRemoteViews(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, getLayoutId())

        // FLAG_IMMUTABLE needs API 23, so older versions get only FLAG_UPDATE_CURRENT.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else PendingIntent.FLAG_UPDATE_CURRENT

        // A plain app launch is attached first so the widget can be tapped even without a photo
        // URL. Once a URL is known, it is replaced by the deep-link intent with request code 1.
        val fallbackIntent = Intent(context, MainActivity::class.java)
        views.setOnClickPendingIntent(R.id.widget_root,
            PendingIntent.getActivity(context, 0, fallbackIntent, pendingFlags))

        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        // Missing keys become empty strings. An empty user id skips the network and shows the
        // bundled default image.
        val uid = prefs.getString("flutter.UserID", "") ?: ""
        val atlas = prefs.getString("flutter.CurrentAltasID", "") ?: ""

        views.setTextViewText(R.id.widget_date_text, "随机回顾")

        if (uid.isEmpty()) {
            setDefaultImage(context, views)
            return views
        }

        // The lambda supplies the value for the "random" key when the cache has none. The result
        // is a (url, date) pair, or null.
        val result = DailyPhotoCache.getCachedPhoto(context, "random") {
            fetchRandomPic(atlas, uid)
        }
        val url = result?.first ?: ""
        val date = result?.second ?: ""

        // Always set a bitmap — default if nothing else loads
        val cacheKey = "${getLayoutId()}_${DailyPhotoCache.getToday()}_v5"
        val lastKey = "${getLayoutId()}_last_v5"
        // Image priority is today's cached file, then a fresh download, then the last successful
        // image, then the bundled default.
        if (!setCachedImage(context, views, R.id.widget_photo, cacheKey)) {
            val rawBm = if (url.isNotEmpty()) downloadBitmap(url) else null
            // Crop to square for small widget (centred crop)
            val bm = if (rawBm != null && getLayoutId() == R.layout.random_pic_widget_small)
                cropToSquare(rawBm) else rawBm
            if (bm != null) {
                val widget_bm = prepareWidgetBitmap(bm, getLayoutId(), context)
                views.setImageViewBitmap(R.id.widget_photo, widget_bm)
                saveBitmap(context, cacheKey, widget_bm)
                saveBitmap(context, lastKey, widget_bm)
                // Keeps only today's and the last image for this layout. Other layouts share the
                // directory but use a different key prefix.
                deleteStaleCache(context, listOf(cacheKey, lastKey))
            } else if (!setCachedImage(context, views, R.id.widget_photo, lastKey)) {
                setDefaultImage(context, views)
            }
        }

        // Without a URL, the plain launch intent stays and the title carries no date.
        if (url.isEmpty()) return views

        views.setTextViewText(R.id.widget_date_text,
            if (date.isNotEmpty()) "随机回顾 ${date.replace("-", "/")}" else "随机回顾")

        // The date and URL are URI-encoded so characters such as '&' or '/' in them can't break
        // the query. The raw dashed date goes into the link, while the title shows it with
        // slashes.
        val deepLink = "mimas://weekrecord?action=detail&date=${Uri.encode(date)}&url=${Uri.encode(url)}"
        val clickIntent = Intent(context, MainActivity::class.java).apply {
            action = "es.antonborri.home_widget.action.LAUNCH"
            data = Uri.parse(deepLink)
        }
        views.setOnClickPendingIntent(R.id.widget_root,
            PendingIntent.getActivity(context, 1, clickIntent, pendingFlags))

        return views
    }

    /**
     * POSTs the atlas and author id as JSON. It returns null on a non-200 status, a missing "data"
     * object, an empty url or any exception, and the finally block disconnects in every case.
     */
    fun fetchRandomPic(atlas: String, authorId: String): Pair<String, String>? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://api.example:8091/getPicRandomWidget")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 15000; conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            val body = JSONObject()
                .put("atlas", atlas)
                .put("author_id", authorId)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray()) }
            if (conn.responseCode != 200) return null
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val data = JSONObject(json).optJSONObject("data") ?: return null
            val picUrl = data.optString("url", "")
            val postdate = data.optString("postdate", "")
            if (picUrl.isEmpty()) null else Pair(picUrl, postdate)
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    fun downloadBitmap(urlStr: String): Bitmap? {
        // A value starting with "http" is used as is. Anything else keeps only its last path
        // segment, which is appended to a fixed media host.
        val fullUrl = if (urlStr.startsWith("http")) urlStr
            else "https://media.example/${urlStr.substringAfterLast('/')}"
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(fullUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000; conn.readTimeout = 15000; conn.connect()
            // decodeStream yields null for data it can't decode, and the caller treats that like a
            // failed download.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    fun getCacheFile(context: Context, key: String): File {
        // Creates the directory on every call so saveBitmap can always open the file.
        val dir = File(context.cacheDir, "widget_cache").apply { mkdirs() }
        return File(dir, "$key.png")
    }

    /** Deletes cache files for the same widget layout that are NOT in [validKeys]. */
    fun deleteStaleCache(context: Context, validKeys: List<String>) {
        try {
            val dir = File(context.cacheDir, "widget_cache")
            val prefix = "${getLayoutId()}_"
            // listFiles is null when the directory doesn't exist yet, and then nothing is deleted.
            dir.listFiles()?.forEach { file ->
                val key = file.name.removeSuffix(".png")
                // The underscore in the prefix keeps layout ids apart. For example, prefix "123_"
                // doesn't match the file "1234_x".
                if (key.startsWith(prefix) && key !in validKeys) file.delete()
            }
        } catch (_: Exception) {}
    }

    fun saveBitmap(context: Context, key: String, bm: Bitmap) {
        try {
            // Failures are swallowed, so a missing file just means the next update misses the
            // cache.
            FileOutputStream(getCacheFile(context, key)).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (_: Exception) {}
    }

    fun setCachedImage(context: Context, views: RemoteViews, viewId: Int, key: String): Boolean {
        val f = getCacheFile(context, key)
        if (!f.exists()) return false
        // A corrupt or partial file decodes to null and counts as a cache miss.
        val bm = BitmapFactory.decodeFile(f.absolutePath) ?: return false
        views.setImageViewBitmap(viewId, bm)
        return true
    }

    /** Centre-crop a bitmap to a 1:1 square. */
    fun cropToSquare(bm: Bitmap): Bitmap {
        // For example, 1200x800 gives side 800, x 200 and y 0.
        val side = minOf(bm.width, bm.height)
        val x = (bm.width - side) / 2
        val y = (bm.height - side) / 2
        return Bitmap.createBitmap(bm, x, y, side, side)
    }

    /** Scale down, crop to the widget's aspect ratio and round the corners → ready for setImageViewBitmap. */
    fun prepareWidgetBitmap(bm: Bitmap, layoutId: Int, context: Context): Bitmap {
        // The that_month small layout also counts as small, so other providers sharing this method
        // get square output.
        val isSmall = layoutId == R.layout.random_pic_widget_small ||
                      layoutId == R.layout.that_month_widget_small
        // Scale down: small 448px max; expanded 640px max on the longest side
        val maxPx = if (isSmall) 448 else 640
        val longest = maxOf(bm.width, bm.height)
        // For example, a 1920x1080 image in an expanded layout gets s = 640/1920 and becomes
        // 640x360. Images already within the limit are never upscaled.
        val scaled = if (longest > maxPx) {
            val s = maxPx.toFloat() / longest
            Bitmap.createScaledBitmap(
                bm, (bm.width * s).toInt(), (bm.height * s).toInt(), true)
        } else bm

        // Crop to aspect ratio matching ImageView: small = 1:1
        val targetRatio = if (isSmall) 1.0f else 2.1367521f
        val imgRatio = scaled.width.toFloat() / scaled.height.toFloat()
        // Trimming the 640x360 example (ratio about 1.78, below the target): newH =
        // (640/2.1367521).toInt() = 299, with a y offset of (360-299)/2 = 30, which gives 640x299.
        val cropped = when {
            imgRatio > targetRatio -> {
                val newW = (scaled.height * targetRatio).toInt()
                Bitmap.createBitmap(scaled, (scaled.width - newW) / 2, 0, newW, scaled.height)
            }
            imgRatio < targetRatio -> {
                val newH = (scaled.width / targetRatio).toInt()
                Bitmap.createBitmap(scaled, 0, (scaled.height - newH) / 2, scaled.width, newH)
            }
            else -> scaled
        }

        // Rounded corners baked into the bitmap
        val r = (if (isSmall) 8f else 20f) * cropped.width / (if (isSmall) 110f else 320f)
        val output = Bitmap.createBitmap(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // r is 0 only for a zero-width bitmap, and then the image is drawn unclipped.
        if (r > 0f) {
            val path = android.graphics.Path()
            path.addRoundRect(
                android.graphics.RectF(0f, 0f, cropped.width.toFloat(), cropped.height.toFloat()),
                r, r, android.graphics.Path.Direction.CW)
            canvas.clipPath(path)
        }
        canvas.drawBitmap(cropped, 0f, 0f, paint)
        Log.i("WidgetImg", "layout=${context.resources.getResourceEntryName(layoutId)} in=${bm.width}x${bm.height} out=${output.width}x${output.height} aspect=$targetRatio")
        return output
    }

    fun setDefaultImage(context: Context, views: RemoteViews) {
        // If the drawable doesn't decode to a bitmap, the resource is set directly, without
        // cropping or rounded corners.
        val bm = BitmapFactory.decodeResource(context.resources, R.drawable.album_cover)
        if (bm != null) {
            // The square crop comes first, then prepareWidgetBitmap crops again to the layout's
            // ratio, so expanded layouts show a centre band of the square.
            val cropped = cropToSquare(bm)
            val widget_bm = prepareWidgetBitmap(cropped, getLayoutId(), context)
            views.setImageViewBitmap(R.id.widget_photo, widget_bm)
        } else {
            views.setImageViewResource(R.id.widget_photo, R.drawable.album_cover)
        }
    }

    /**
     * Subclasses override this. The value chooses the inflated layout, the cache key prefix and
     * the small-layout checks.
     */
    open fun getLayoutId(): Int = R.layout.random_pic_widget
}

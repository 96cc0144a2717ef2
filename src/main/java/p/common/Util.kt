/*
 * Gathers app-wide helpers in one singleton: minute-precision time formatting and parsing, toast
 * and confirm-dialog display, and image sizing. Every image helper starts from getBitmapSize,
 * which reads only the image header. calcGlideSize fits that size to the screen.
 * calculateThumbnailSize and createThumbnail shrink it by a power-of-two factor so the longer side
 * ends at 400 pixels or less. The last toast is kept in a field so the next one can cancel it, and
 * myClose drops it. Toasts and screen queries go through PApp.instance_, which must already be
 * set.
 */
package p.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.WindowManager
import android.widget.Toast
import p.ui.PApp
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object Util {
    // 1000 * 60 * 60 * 24
    const val MILLISECONDS_PER_DAY = 86_400_000L

    // 1000 * 60 * 60
    const val MILLISECONDS_PER_HOUR = 3_600_000L

    // 1000 * 60 * 60 * 24 * 365
    const val MILLISECONDS_PER_YEAR = 31_536_000_000L

    /**
     * Holds the toast on screen so the next showToast can cancel it instead of queuing behind it.
     */
    private var toast_: Toast? = null

    /**
     * One formatter instance serves both parsing and formatting, so seconds are dropped on a round
     * trip.
     */
    private val _fmtYYYYMMDDHHMM = SimpleDateFormat("yyyy-MM-dd HH:mm")

    private var serverTimeZone_ = 0L                    // 服务器的时区 毫秒

    // 读取时的时间
    val now: String get() = getTimeString(System.currentTimeMillis())

    fun myInit() {

    }

    fun myClose() {
        toast_ = null
    }

    fun setServerTimeZone(serverTimeZone: Int) {
        // Converts an hour offset to milliseconds; for example, 8 becomes 8 * 3_600_000 =
        // 28_800_000.
        serverTimeZone_ = MILLISECONDS_PER_HOUR * serverTimeZone
    }

    fun getTimestamp(s: String): Long {
        // Any string that does not match the pattern yields 0L rather than an exception.
        return try {
            val date = _fmtYYYYMMDDHHMM.parse(s)
            date.time
        } catch (ex: Exception) {
            0L
        }
    }

    fun getTimeString(timeMillisecond: Long): String {
        return _fmtYYYYMMDDHHMM.format(Date(timeMillisecond))
    }

    fun showToast(msg: String?) {
        if (toast_ != null) {
            // Cancelling first means only the newest message is visible when toasts are fired in
            // quick succession.
            toast_!!.cancel()
        }
        toast_ = Toast.makeText(PApp.instance_, msg, Toast.LENGTH_SHORT)
        toast_!!.show()

        LogDog.i("Util", msg)
    }

    fun showToast(stringId: Int) {
        showToast(PApp.instance_!!.resources.getString(stringId))
    }

    fun showAlert(activity: Activity, s: String, callback: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(s)
            .setPositiveButton("OK") { di: DialogInterface, _: Int ->
                callback()
                // The callback runs before the dialog is dismissed, and only on the positive
                // button.
                di.dismiss()
            }
            .setNegativeButton("Cancel") { di: DialogInterface, _: Int ->
                di.dismiss()
            }
            .create()
            .show()
    }

    fun showAlert(activity: Activity, msgId: Int, callback: () -> Unit) {
        val msg = activity.getString(msgId)
        showAlert(activity, msg, callback)
    }

    // 获得图片的原始尺寸
    fun getBitmapSize(file: File): Point {
        val options = BitmapFactory.Options()
        // With this flag, decodeStream allocates no pixels and only fills outWidth and outHeight
        // from the header.
        options.inJustDecodeBounds = true
        try {
            val inputStream = FileInputStream(file)
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            return Point(options.outWidth, options.outHeight)
        } catch (ex: Exception) {
            LogDog.e("getBitmapSize", ex.message)
        }
        // Reached when the file cannot be opened or read, so callers see a zero size.
        return Point(0, 0)
    }

    fun list2IntArray(integers: List<Int>): IntArray {
        // Fills the array through the list's iterator, one element per index up to the list's
        // size.
        val ret = IntArray(integers.size)
        var i = 0
        val it = integers.iterator()
        while (i < ret.size) {
            ret[i] = it.next()
            ++i
        }
        return ret
    }

    // 根据屏幕尺寸计算一张适合 glide 加载的图片尺寸
    // 使得宽度不超过屏幕宽度
    // 高度不超过屏幕高度 * 4
    // 屏幕原点在左上角, x向右, y向下
    fun calcGlideSize(file: File): Point {
        val windowManager = PApp.instance_!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val screenSize = Point()
        display.getSize(screenSize)
        val bitmapSize = getBitmapSize(file)
        var x = bitmapSize.x
        var y = bitmapSize.y

        // Example on a 1080x1920 screen with a 2160x20000 image: the width step gives 1080x10000,
        // then the height step gives 7680*1080/10000 = 829 by 7680 in integer math.
        if (x > screenSize.x)  // 宽度超过屏幕
        {
            // 等比例缩放到屏幕的尺寸以内
            y = screenSize.x * y / x
            x = screenSize.x
        }
        if (y > screenSize.y * 4)   // 高度超过屏幕的4倍
        {
            // 等比例缩放到屏幕的4倍以内
            x = screenSize.y * 4 * x / y
            y = screenSize.y * 4
        }

        return Point(x, y)
    }

    // 用于计算略缩图的尺寸
    fun calculateThumbnailSize(oldFile: String): Point {
        val oldSize = getBitmapSize(File(oldFile))
        val maxLen = 400
        val bigWidthOrHeight = Math.max(oldSize.x, oldSize.y)
        val smallWidthOrHeight = Math.min(oldSize.y, oldSize.x)
        var rate = 1
        // The rate doubles until the long side fits 400 and the short side fits 300. For 3000x2000
        // the rate becomes 8, giving 375x250. For 400x400 only the second loop fires, so the rate
        // becomes 2, giving 200x200.
        while (bigWidthOrHeight / rate > maxLen) {
            rate *= 2
        }
        while (smallWidthOrHeight / rate > maxLen * 3 / 4) {
            rate *= 2
        }
        return Point(oldSize.x / rate, oldSize.y / rate)
    }

    /**
     * Runs the same two doubling loops as calculateThumbnailSize, but returns the factor instead
     * of the resulting size.
     */
    private fun calculateThumbnailRate(oldFile: String): Int {
        val oldSize = getBitmapSize(File(oldFile))
        val maxLen = 400
        val bigWidthOrHeight = Math.max(oldSize.x, oldSize.y)
        val smallWidthOrHeight = Math.min(oldSize.y, oldSize.x)
        var rate = 1
        while (bigWidthOrHeight / rate > maxLen) {
            rate *= 2
        }
        while (smallWidthOrHeight / rate > maxLen * 3 / 4) {
            rate *= 2
        }
        return rate
    }

    @Throws(IOException::class)
    fun createThumbnail(fullFile: String, thumbnailFile: String) {
        val options = BitmapFactory.Options()
        // Decoding with this power-of-two sample size divides each dimension by the factor,
        // matching calculateThumbnailSize.
        options.inSampleSize = calculateThumbnailRate(fullFile)
        var fos: FileOutputStream? = null
        try {
            val thumbnail = BitmapFactory.decodeFile(fullFile, options)
            fos = FileOutputStream(thumbnailFile)
            // Always writes JPEG at quality 80, whatever the source format.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            fos.flush()
        } catch (ex: Exception) {
            LogDog.e("Util", ex.message)
        } finally {
            fos?.close()
        }
    }
}

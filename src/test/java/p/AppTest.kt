package p

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p.data.DB
import p.data.TblFile
import p.hideinjpg.R
import p.ui.PApp
import java.io.File
import java.io.FileOutputStream

/**
 * Robolectric starts PApp from the manifest before each test; statics outlive it, so they are
 * undone after each test: PApp.onTerminate, then Glide's tag id and instance.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: PApp get() = RuntimeEnvironment.getApplication() as PApp

    @After
    fun terminateApp() {
        app.onTerminate()
        resetGlide()
    }

    fun resetGlide() {
        ViewTarget::class.java.getDeclaredField("tagId").apply { isAccessible = true }.set(null, null)
        ViewTarget::class.java.getDeclaredField("isTagUsedAtLeastOnce").apply { isAccessible = true }.set(null, false)
        Glide::class.java.getDeclaredMethod("tearDown").apply { isAccessible = true }.invoke(null)
    }

    /** A real JPEG in external storage, as a camera or a download leaves it. */
    fun jpeg(name: String, width: Int = 40, height: Int = 30): File {
        val file = File(Environment.getExternalStorageDirectory(), name)
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    fun addRow(path: String, time: Long = System.currentTimeMillis()): Long {
        val cv = ContentValues()
        cv.put(TblFile.path_, path)
        cv.put(TblFile.time_, time)
        return DB.sql().insertOrThrow(TblFile.T_, null, cv)
    }

    fun paths(): List<String> {
        val c = DB.query(TblFile, null, "time_ DESC")
        val ret = ArrayList<String>()
        while (c.moveToNext()) ret.add(c.getString(1))
        c.close()
        return ret
    }

    /** Taps a bottom-bar item as the user does. */
    fun select(activity: Activity, item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = item
    }

    /** Glide decodes on its own threads: idles the main looper until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met")
    }
}

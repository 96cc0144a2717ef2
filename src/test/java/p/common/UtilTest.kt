/*
 * Checks the Util helpers: round trips between time strings and timestamps, reading an image's
 * size from its header, scaling sizes for Glide and for thumbnails, and converting a list to an
 * int array.
 */
package p.common

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import p.AppTest
import java.io.File

class UtilTest : AppTest() {
    @Test
    fun timeStringsAndTimestamps() {
        // A leap day, so the next date must be exactly one MILLISECONDS_PER_DAY later.
        val t = Util.getTimestamp("2024-02-29 13:45")
        assertEquals("2024-02-29 13:45", Util.getTimeString(t))
        assertEquals(Util.MILLISECONDS_PER_DAY, Util.getTimestamp("2024-03-01 13:45") - t)
        // A string that cannot be parsed gives 0, not an exception.
        assertEquals(0L, Util.getTimestamp("yesterday"))
    }

    @Test
    fun bitmapSizeOfAJpegOrZero() {
        assertEquals(Point(40, 30), Util.getBitmapSize(jpeg("a.jpg", 40, 30)))
        // A missing file reads as size (0, 0).
        assertEquals(Point(0, 0), Util.getBitmapSize(File("/missing.jpg")))
    }

    @Test
    fun glideSizeFitsTheScreenWidthThenFourScreenHeights() {
        val screen = Point()
        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(screen)
        assertEquals(Point(20, 10), Util.calcGlideSize(jpeg("small.jpg", 20, 10)))
        // Example: an image twice the screen width is scaled down to the screen width, keeping its
        // 2:1 ratio.
        assertEquals(Point(screen.x, screen.x / 2), Util.calcGlideSize(jpeg("wide.jpg", screen.x * 2, screen.x)))
        // A 2x by 16y image at width x would be 8y tall. That is over four screen heights, so the
        // height is capped at 4y and the width becomes x/2.
        assertEquals(Point(screen.x / 2, screen.y * 4), Util.calcGlideSize(jpeg("long.jpg", screen.x * 2, screen.y * 16)))
    }

    @Test
    fun thumbnailIsWrittenAtTheReportedSize() {
        val full = jpeg("big.jpg", 1000, 600)
        // 1000x600 becomes 250x150, a quarter on each side. The written thumbnail must have this
        // same size.
        assertEquals(Point(250, 150), Util.calculateThumbnailSize(full.path))
        val thumb = File(app.cacheDir, "thumb.jpg")
        Util.createThumbnail(full.path, thumb.path)
        assertEquals(Point(250, 150), Util.getBitmapSize(thumb))
    }

    @Test
    fun listToIntArray() {
        assertArrayEquals(intArrayOf(3, 1, 2), Util.list2IntArray(listOf(3, 1, 2)))
    }
}

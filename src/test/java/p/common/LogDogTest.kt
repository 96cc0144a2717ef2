/*
 * Checks how LogDog turns file logging on and off, writes to its log file, and handles a crash.
 * Each test mounts external storage first so the log folder can be written. The first test turns
 * logging on from the viewer's encrypt checkbox and then reads the log lines. The second saves the
 * preference and restarts the app. The third installs a default crash handler, switches file mode
 * on, and throws a crash through whichever handler is then in place.
 */
package p.common

import android.content.Intent
import android.os.Environment
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import p.AppTest
import p.hideinjpg.R
import p.ui.AImage
import java.io.File

class LogDogTest : AppTest() {
    /** LogDog takes <external storage>/log once, when it is first used. */
    private val dir: String
        get() = LogDog::class.java.getDeclaredField("PATH").apply { isAccessible = true }.get(null) as String

    private fun log() = File(dir, "p.hideinjpg.txt")

    /**
     * Runs before every test so LogDog finds external storage mounted when it first creates its
     * folder and file.
     */
    @Before
    fun mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @Test
    fun tenthToggleOfEncryptTurnsFileLoggingOn() {
        // Reading the field also makes LogDog load its class, so the path is fixed before the
        // activity starts.
        assertTrue(dir.endsWith("/log"))
        val a = Robolectric.buildActivity(AImage::class.java, Intent(app, AImage::class.java)).setup().get()
        val cb = a.findViewById<CheckBox>(R.id.cb_encrypt)
        // Nine toggles are not enough to switch file logging on. The pref must still read false
        // afterwards.
        repeat(9) { cb.toggle() }
        assertFalse(MyPref.getPref(MyPref.PREF_LOG_TO_FILE, false))
        // The tenth toggle turns the pref on and shows a toast that states the new value.
        cb.toggle()
        assertTrue(MyPref.getPref(MyPref.PREF_LOG_TO_FILE, false))
        assertEquals("Log to file: true", ShadowToast.getTextOfLatestToast())

        LogDog.i("T", "seen")
        LogDog.e("T", "failed")
        // The test expects each call to add one line, in call order, ending in "<level
        // letter>:<tag>:<message>".
        val lines = log().readLines()
        assertTrue(lines[0].endsWith(" i:T:seen"))
        assertTrue(lines[1].endsWith(" e:T:failed"))
    }

    @Test
    fun appStartRestoresFileLogging() {
        MyPref.setPref(MyPref.PREF_LOG_TO_FILE, true)
        // Simulates a restart the same way the @After teardown does. Glide's statics are reset
        // before onCreate because the new start sets them up again.
        app.onTerminate()
        resetGlide()
        app.onCreate()
        LogDog.i("T", "after start")
        // The log file is only written if onCreate read the saved pref back and switched file mode
        // on again.
        assertTrue(log().readText().contains(" i:T:after start"))
    }

    @Test
    fun crashIsReportedRenamedAndHandedOn() {
        var handed: Throwable? = null
        // This handler is installed before fileMode so that the handler in place afterwards can
        // pass the crash on to it. The assertSame checks that the same Throwable arrives.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        LogDog.fileMode(true)
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

        assertSame(boom, handed)
        // After a crash, the live log must be gone, renamed to "p.hideinjpg.txt.<part>.txt". The
        // <part> cut out by removeSurrounding must also appear inside the report.
        assertFalse(log().exists())
        val renamed = File(dir).listFiles()!!.single { it.name.startsWith("p.hideinjpg.txt.") }
        val report = renamed.readText()
        listOf(renamed.name.removeSurrounding("p.hideinjpg.txt.", ".txt"), "App Version: 1.0_1", "OS Version: ", "Vendor: ", "Model: ", "IllegalStateException: boom")
            .forEach { assertTrue(it, report.contains(it)) }
    }
}

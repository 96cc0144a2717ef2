/*
 * Sends app log lines to logcat, to a file under external storage, or to both, and writes a crash
 * report when an uncaught exception reaches it. Call myInit first, because fileMode(true) builds
 * the file name from the package name that myInit reads. fileMode(true) also makes this object the
 * default uncaught-exception handler and keeps the previous handler. Every log call shares one
 * lazily opened writer, and a crash report closes it and renames the file.
 */
package p.common

import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter

import p.ui.PApp

object LogDog : Thread.UncaughtExceptionHandler {
    private val tags_ = arrayOf<String>()
    private const val TAG = "LogDog"
    private var defaultHandler_: Thread.UncaughtExceptionHandler? = null
    private lateinit var fileName_: String
    private lateinit var packageName_: String
    /**
     * Logcat output is on only when the build fingerprint contains "generic". File output stays
     * off until fileMode(true) is called.
     */
    private var adb_ = false
    private var file_ = false
    private var writer_: PrintWriter? = null
    private var packageManager_: PackageManager? = null

    private val PATH = Environment.getExternalStorageDirectory().path + "/log"
    fun i(tag: String, message: String?) {
        // The tag filter applies only when tags_ has entries, and e() does no filtering at all.
        if (tags_.isNotEmpty()) {
            if (!tags_.contains(tag)) {
                return
            }
        }
        // A null message skips logcat but still goes to the file, where string concatenation
        // prints it as null.
        if (adb_ && message != null) {
            Log.i(tag, message)
        }
        if (file_) {
            // Each line is flushed straight away, so it is already on disk if the process dies.
            getWriter()?.println(Util.now + " i:" + tag + ":" + message)
            getWriter()?.flush()
        }
    }

    fun e(tag: String, message: String?) {
        if (adb_ && message != null) {
            Log.e(tag, message)
        }
        if (file_) {
            getWriter()?.println(Util.now + " e:" + tag + ":" + message)
            getWriter()?.flush()
        }
    }

    fun f(e: Exception) {
        if (file_) {
            if (getWriter() != null) {
                getWriter()!!.println(Util.now + " f:" + e.message)
                e.printStackTrace(getWriter())
            }
        }
    }

    /**
     * Returns the cached writer, or opens one on first use. FileWriter without append truncates an
     * existing file of the same name. If storage is unmounted or the open fails, writer_ stays
     * null, so callers skip the write and the next call tries again.
     */
    private fun getWriter(): PrintWriter? {
        if (writer_ != null) return writer_
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Log.w(TAG, "sdcard unmounted,skip dump exception")
            return null
        }
        val dir = File(PATH)
        if (!dir.exists()) dir.mkdirs()

        val file = File("$PATH/$fileName_")

        try {

            writer_ = PrintWriter(BufferedWriter(FileWriter(file)))

        } catch (e: IOException) {
            Log.e(TAG, "Failed to open $PATH/$fileName_")
        }

        return writer_
    }

    override fun uncaughtException(
        thread: Thread,
        ex: Throwable
    ) {
        object : Thread() {
            override fun run() {
            }
        }.start()
        // dump() closes the log and clears defaultHandler_, so keep it first
        val handler = defaultHandler_
        try {
            dump(ex)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dump because " + e.message)
            e.printStackTrace()
        }

        // If a previous handler was saved, the crash is passed on to it. Otherwise the process
        // waits three seconds and then kills itself.
        if (handler != null) {
            handler.uncaughtException(thread, ex)
        } else {
            try {
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
            }

            Process.killProcess(Process.myPid())

        }
    }

    /**
     * Writes the time, the app and OS versions, the device maker and model, and then the stack
     * trace. The file is then renamed to its name plus the time and ".txt", such as
     * <package>.txt.<time>.txt. Failures here, including a package lookup error, are caught by
     * uncaughtException.
     */
    @Throws(IOException::class, PackageManager.NameNotFoundException::class)
    private fun dump(ex: Throwable) {
        val w = getWriter()
        if (w != null) {

            val now = Util.now

            w.println(now)

            val pi = packageManager_!!.getPackageInfo(packageName_, PackageManager.GET_ACTIVITIES)
            w.print("App Version: ")
            w.print(pi.versionName)
            w.print('_')
            w.println(pi.versionCode)

            w.print("OS Version: ")
            w.print(Build.VERSION.RELEASE)
            w.print("_")
            w.println(Build.VERSION.SDK_INT)

            w.print("Vendor: ")
            w.println(Build.MANUFACTURER)

            w.print("Model: ")
            w.println(Build.MODEL)

            w.print("AppVersion:")
            w.println(2)

            w.println()

            ex.printStackTrace(getWriter())
            w.flush()
            // Closing the writer before the rename puts all buffered text into the file. It also
            // restores the previous handler.
            myClose()

            File("$PATH/$fileName_").renameTo(File("$PATH/$fileName_.$now.txt"))
        }
    }

    fun myInit() {
        packageName_ = PApp.instance_!!.packageName
        packageManager_ = PApp.instance_!!.packageManager
        adb_ = Build.FINGERPRINT.contains("generic")
        fileMode(false)
    }

    fun fileMode(file: Boolean) {
        file_ = file
        if (file_) {
            defaultHandler_ = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(this)
            fileName_ = packageName_ + ".txt"
        }
    }

    fun myClose() {
        if (writer_ != null) {
            writer_!!.close()
            writer_ = null
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler_)
        defaultHandler_ = null
        packageManager_ = null
    }
}

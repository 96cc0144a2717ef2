/*
 * Publishes itself in instance_ for code without a Context. It starts logging, utilities,
 * preferences and the database in that order, and on terminate closes them in reverse order.
 */
package p.ui

import android.app.Application

import com.bumptech.glide.request.target.ViewTarget

import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.hideinjpg.R

class PApp : Application() {


    override fun onCreate() {
        super.onCreate()
        instance_ = this
        LogDog.myInit()
        Util.myInit()
        MyPref.myInit()
        DB.myInit()

        // Glide then keeps its request under this id, so the plain view tag stays free for the row
        // ids that the list adapter stores.
        ViewTarget.setTagId(R.id.glide_tag)

        // Logging to a file is switched on only when the preference is set.
        if (MyPref.getPref(MyPref.PREF_LOG_TO_FILE, MyPref.PREF_LOG_TO_FILE_DEFAULT))
            LogDog.fileMode(true)
    }

    override fun onTerminate() {
        super.onTerminate()
        LogDog.i(TAG, "PApp terminating...")
        DB.myClose()
        MyPref.myClose()
        Util.myClose()
        LogDog.myClose()
        instance_ = null
    }

    companion object {
        const val TAG = "PApp"
        var instance_: PApp? = null
    }
}

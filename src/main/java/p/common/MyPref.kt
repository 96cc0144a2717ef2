/*
 * Wraps the app's default SharedPreferences in typed get and set calls keyed by string. myInit
 * must run before any call, and after myClose every call throws a null pointer exception.
 */
package p.common

import android.content.SharedPreferences
import android.preference.PreferenceManager

import p.ui.PApp

object MyPref {
	private var sp_: SharedPreferences? = null

	const val PREF_LOG_TO_FILE = "PREF_LOG_TO_FILE"
	const val PREF_LOG_TO_FILE_DEFAULT = false

	fun myInit() {
		sp_ = PreferenceManager.getDefaultSharedPreferences(PApp.instance_)
	}

	fun myClose() {
		sp_ = null
	}

	fun getPref(key: String, def: Long) = sp_!!.getLong(key, def)

	fun getPref(key: String, def: String) = sp_!!.getString(key, def)!!

	fun getPref(key: String, def: Int) = sp_!!.getInt(key, def)

	fun getPref(key: String, def: Boolean) = sp_!!.getBoolean(key, def)

	/**
	 * apply() updates the in-memory values at once and writes to disk in the background.
	 */
	fun setPref(key: String, value: String) {
		val editor = sp_!!.edit()
		editor.putString(key, value).apply()
	}

	fun setPref(key: String, value: Int) {
		val editor = sp_!!.edit()
		editor.putInt(key, value).apply()
	}

	fun setPref(key: String, value: Long) {
		val editor = sp_!!.edit()
		editor.putLong(key, value).apply()
	}

	fun setPref(key: String, value: Boolean) {
		val editor = sp_!!.edit()
		editor.putBoolean(key, value).apply()
	}
}

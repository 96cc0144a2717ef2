/*
 * Builds and reads a small XML text. createXml writes an optional KEY element holding a digest of
 * the user key, then the encrypted payload inside ROW within INFO. getKey and extract read these
 * back with a pull parser, and both first reset the single shared parser with setInput. With an
 * empty user key, the payload is encrypted with an app resource string and no KEY element is
 * written. Only the digest of a user key is ever written, never the key itself.
 */
package p.ui

import android.util.Base64

import java.io.StringReader
import java.security.MessageDigest

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import p.hideinjpg.R

/**
 * Reads and writes a wrapper of an optional KEY element holding a digest, then an INFO element
 * wrapping one ROW of cipher text.
 */
object XMLExpert {
    const val INFO = "cssinfo"
    const val KEY = "csskey"
    const val ROW = "cssrow"
    private val _parser = XmlPullParserFactory.newInstance().newPullParser()
    fun keyDigest(key: String) : String
            = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), Base64.DEFAULT)
    /**
     * Returns the text of the last TEXT event inside KEY, or null if there is no KEY element. That
     * text keeps the newline keyDigest wrote, so it compares directly with a fresh keyDigest
     * result.
     */
    fun getKey(xml: String) : String? {
        _parser.setInput(StringReader(xml))
        var ev = _parser.eventType
        var inKey = false
        var key : String? = null
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                if (_parser.name == KEY) inKey = true
            }
            else if (ev == XmlPullParser.END_TAG) {
                // Any end tag closes the KEY state, including the end tag of an element nested
                // inside KEY.
                if (inKey) inKey = false
            }
            else if (ev == XmlPullParser.TEXT && inKey)
                key = _parser.text
            ev = _parser.next()
        }
        return key
    }
    fun extract(xml : String) : String {
        _parser.setInput(StringReader(xml))
        var eventType = _parser.eventType
        var inRow = false
        var inInfo = false
        var result = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // ROW counts only inside INFO. The last row text wins, and the result is empty when
                // there is none.
                if (_parser.name == INFO)
                    inInfo = true
                else if (inInfo)
                    if (_parser.name == ROW)
                        inRow = true
            }
            else if (inRow && eventType == XmlPullParser.TEXT)
                result = _parser.text
            else if (eventType == XmlPullParser.END_TAG) {
                // The row state is closed before the info state, which assumes ROW holds text only
                // and no child elements.
                if (inRow)
                    inRow = false
                else if (inInfo)
                    inInfo = false
            }
            eventType = _parser.next()
        }
        return result
    }
    fun createXml(s : String, userKey : String) : String {
        val sb = StringBuilder()
        // An empty user key falls back to the app's resource key. k!! throws when PApp.instance_
        // has not been set.
        val k = if (userKey.isEmpty()) PApp.instance_?.getString(R.string.image_key) else userKey
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        // The KEY element is written only for a user key, so getKey returns null for text
        // encrypted with the resource key.
        if (userKey.isNotEmpty())
            sb.append("<").append(KEY).append(">").append(keyDigest(userKey)).append("</").append(KEY).append(">")
        sb.append("<").append(INFO).append(">")
        sb.append("<").append(ROW).append(">")
        sb.append(AESEncryptor.encrypt(s, k!!))
        sb.append("</").append(ROW).append(">")
        sb.append("</").append(INFO).append(">")
        return sb.toString()
    }
}

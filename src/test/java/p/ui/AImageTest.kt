/*
 * Drives the AImage viewer through Robolectric on real JPEG files stored as rows. viewer builds an
 * activity controller for a row id. open and saved add the row first, and saved also stores text
 * through the save action. The tests check how text is saved into the JPEG's XMP and read back,
 * how text locked under a user key stays disabled until the key dialog gets the right key, and
 * that saving a locked image without its key leaves the file alone. They also cover the encrypt
 * checkbox, sharing through a confirm dialog, and cancel. Each test calls the UI helpers in the
 * order a user would tap.
 */
package p.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.apache.sanselan.common.byteSources.ByteSourceFile
import org.apache.sanselan.formats.jpeg.JpegImageParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import p.AppTest
import p.hideinjpg.R
import java.io.File

class AImageTest : AppTest() {
    /**
     * Returns the controller, not the activity, so a test can move the same viewer through its
     * lifecycle.
     */
    private fun viewer(id: Long) =
        Robolectric.buildActivity(AImage::class.java, Intent(app, AImage::class.java).putExtra(AImage.ARG_FILE_ID, id)).setup()

    private fun open(id: Long): AImage = viewer(id).get()

    private fun open(file: File) = open(addRow(file.path))

    /** Saves [text] under [userKey] into [file] through the viewer and returns its row id. */
    private fun saved(file: File, text: String, userKey: String): Long {
        val id = addRow(file.path)
        save(open(id), text, userKey)
        return id
    }

    private fun text(a: AImage) = a.findViewById<EditText>(R.id.et_text)
    private fun key(a: AImage) = a.findViewById<EditText>(R.id.et_key)
    private fun encrypt(a: AImage) = a.findViewById<CheckBox>(R.id.cb_encrypt)

    /**
     * The checkbox is ticked before the key is typed, because unticking it clears and disables the
     * key field. With an empty userKey, the text is saved without a user key.
     */
    private fun save(a: AImage, text: String, userKey: String = "") {
        text(a).setText(text)
        if (userKey.isNotEmpty()) {
            encrypt(a).isChecked = true
            key(a).setText(userKey)
        }
        select(a, R.id.op_save)
    }

    private fun enterKey(userKey: String) {
        // The key dialog is taken to be the most recently shown dialog. It has its own et_key
        // field and OK button.
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.et_key).setText(userKey)
        d.findViewById<Button>(R.id.btn_ok).performClick()
    }

    @Test
    fun viewerShowsNameAndPictureAndEmptyTextWithoutXmp() {
        val a = open(jpeg("plain.jpg"))
        assertEquals("plain.jpg", a.findViewById<TextView>(R.id.tv_filename).text.toString())
        // Glide decodes on other threads, so the test waits for the image before checking the
        // text.
        idleUntil { a.findViewById<ImageView>(R.id.iv).drawable != null }
        assertEquals("", text(a).text.toString())
        assertTrue(text(a).isEnabled)
    }

    @Test
    fun savedTextIsWrittenIntoTheJpegAndShownAgain() {
        val file = jpeg("note.jpg")
        val id = addRow(file.path)
        val a = open(id)
        save(a, "meet at noon")
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        val xmp = JpegImageParser().getXmpXml(ByteSourceFile(file), null)
        // The XMP in the file must not hold the plain text, and with no user key it holds no key
        // digest.
        assertFalse(xmp.contains("meet at noon"))
        assertNull(XMLExpert.getKey(xmp))

        // A fresh viewer on the same row must read the text back from the JPEG.
        assertEquals("meet at noon", text(open(id)).text.toString())
    }

    @Test
    fun editsSurviveLeavingAndComingBack() {
        val id = saved(jpeg("note.jpg"), "old", "")
        val c = viewer(id)
        text(c.get()).setText("draft")
        // A lifecycle round trip on the same activity must keep the typed draft rather than reload
        // the saved "old" text.
        c.pause().stop().start().resume()
        assertEquals("draft", text(c.get()).text.toString())
    }

    @Test
    fun textUnderAUserKeyIsLockedUntilTheRightKey() {
        val a = open(saved(jpeg("locked.jpg"), "the code is 42", "pw"))
        // Text under a user key opens locked. The text and key fields and the checkbox are
        // disabled, the checkbox stays ticked, and the key dialog is shown.
        assertFalse(text(a).isEnabled)
        assertFalse(encrypt(a).isEnabled)
        assertTrue(encrypt(a).isChecked)
        assertFalse(key(a).isEnabled)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A wrong key shows the mismatch toast and leaves the text locked.
        enterKey("wrong")
        assertEquals(app.getString(R.string.image_key_not_match), ShadowToast.getTextOfLatestToast())
        assertFalse(text(a).isEnabled)

        // The right key decrypts the text, enables all three controls, and fills the key field
        // with that key.
        enterKey("pw")
        assertEquals("the code is 42", text(a).text.toString())
        assertTrue(text(a).isEnabled && encrypt(a).isEnabled && key(a).isEnabled)
        assertEquals("pw", key(a).text.toString())
    }

    @Test
    fun emptyKeyOnlyClosesTheDialog() {
        val a = open(saved(jpeg("locked.jpg"), "secret", "pw"))
        // Clears the toasts left by saving, so the count below measures only the empty-key
        // attempt.
        ShadowToast.reset()
        enterKey("")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(text(a).isEnabled)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun lockedImageIsNotSavedWithoutItsKey() {
        val file = jpeg("locked.jpg")
        val a = open(saved(file, "secret", "pw"))
        val before = file.readBytes()
        // Saving while still locked must show the no-key toast, leave the file byte-for-byte
        // unchanged, and keep the viewer open.
        select(a, R.id.op_save)
        assertEquals(app.getString(R.string.image_no_key), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(before, file.readBytes())
        assertFalse(a.isFinishing)
    }

    @Test
    fun encryptCheckboxEnablesAndClearsTheKey() {
        val a = open(jpeg("a.jpg"))
        encrypt(a).isChecked = true
        assertTrue(key(a).isEnabled)
        key(a).setText("pw")
        encrypt(a).isChecked = false
        assertFalse(key(a).isEnabled)
        assertEquals("", key(a).text.toString())
    }

    /**
     * Idles the main looper after the click so that work posted by the button handler runs before
     * the test checks it.
     */
    private fun answerAlert(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun shareAsksThenOffersTheFile() {
        val file = jpeg("share.jpg")
        val a = open(file)
        select(a, R.id.op_send)
        // Declining the confirm dialog starts nothing.
        answerAlert(DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(a).nextStartedActivity)

        select(a, R.id.op_send)
        answerAlert(DialogInterface.BUTTON_POSITIVE)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.image_share_from), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        assertEquals(Uri.fromFile(file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun cancelClosesTheViewer() {
        val a = open(jpeg("a.jpg"))
        select(a, R.id.op_cancel)
        assertTrue(a.isFinishing)
    }
}

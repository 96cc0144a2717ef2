/*
 * Drives the AMain list activity. Rows are inserted with addRow, the list is opened, and the test
 * then checks which rows are shown, which rows are stored, and which activity starts next. Shared
 * images and gallery picks are stored and passed to AImage by row id. The same path shared a
 * second time is refused with a toast, and a URI that gives no path is dropped. The gallery asks
 * for the storage permission first and only opens the picker once the permission is granted. Rows
 * are listed newest first, so child positions follow time_ in descending order. A row's check
 * belongs to the row, not to its reused view, and the delete and clear actions change both the
 * list and the table.
 */
package p.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import p.AppTest
import p.data.DB
import p.data.TblFile
import p.hideinjpg.R

class AMainTest : AppTest() {
    /** Each launch carries its own copy of the intent, as on a device. */
    private fun start(intent: Intent? = null): AMain =
        Robolectric.buildActivity(AMain::class.java, intent?.let(::Intent)).setup().get()

    /**
     * Waits until every visible row has a thumbnail drawable, so the child views are bound before
     * the test reads them.
     */
    private fun rows(a: AMain): RecyclerView {
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        idleUntil { (0 until rv.childCount).all { rv.getChildAt(it).findViewById<ImageView>(R.id.iv).drawable != null } }
        return rv
    }

    private fun names(rv: RecyclerView) =
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_filename).text.toString() }

    /**
     * The next started activity must be AImage. Its ARG_FILE_ID extra must name a row whose path_
     * is the given path. If the extra is missing, the id defaults to 0.
     */
    private fun assertViewerOn(a: Activity, path: String) {
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AImage::class.java.name, next.component!!.className)
        assertEquals(path, DB.getString(TblFile, TblFile.path_, next.getLongExtra(AImage.ARG_FILE_ID, 0)))
    }

    @Test
    fun startListsStoredImagesNewestFirstWithThumbnails() {
        addRow(jpeg("old.jpg").path, 1000)
        addRow(jpeg("new.jpg").path, 2000)
        val rv = rows(start())
        // Time 2000 is listed before time 1000.
        assertEquals(listOf("new.jpg", "old.jpg"), names(rv))
    }

    @Test
    fun sharedImageIsStoredAndOpenedOnce() {
        val file = jpeg("shared.jpg")
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        assertViewerOn(start(share), file.path)

        // A second launch with the same share must open nothing, show main_err_already_in, and
        // leave only one stored row.
        val again = start(share)
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(app.getString(R.string.main_err_already_in), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(file.path), paths())
    }

    @Test
    fun sharedUriWithoutAPathIsNotStored() {
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nobody/5"))
        // No provider answers for "nobody", so no path is found and nothing is stored or opened.
        val a = start(share)
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(listOf<String>(), paths())
    }

    @Test
    fun galleryPickIsStoredAndOpened() {
        // With the permission already granted, the gallery action goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = start()
        select(a, R.id.nav_open)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/jpg", pick.intent.type)

        // A cancelled pick stores nothing.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf<String>(), paths())

        val file = jpeg("picked.jpg")
        // An OK result with a file URI stores that path and opens the viewer on it.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertViewerOn(a, file.path)
    }

    @Test
    fun galleryAsksForThePermissionFirst() {
        val a = start()
        // Without the permission, and with a rationale due, the action shows main_permission and
        // requests the permission with REQUEST_PERMISSION.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        select(a, R.id.nav_open)
        assertEquals(app.getString(R.string.main_permission), ShadowToast.getTextOfLatestToast())
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(AMain.REQUEST_PERMISSION, request.requestCode)
        shadowOf(a).nextStartedActivityForResult // the platform's permission dialog
        // Cleared so that the toast checked after the denial comes from the denial itself.
        ShadowToast.reset()

        // A denial shows the rationale toast again and starts no picker.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.main_permission), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivityForResult)

        // A grant starts the picker with REQUEST_IMAGE.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(AMain.REQUEST_IMAGE, shadowOf(a).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun thumbnailClickOpensThatRow() {
        val older = jpeg("a.jpg")
        addRow(older.path, 1000)
        addRow(jpeg("b.jpg").path, 2000)
        val a = start()
        // Child 1 is the older row, since the list is newest first.
        rows(a).getChildAt(1).findViewById<ImageView>(R.id.iv).performClick()
        assertViewerOn(a, older.path)
    }

    @Test
    fun deleteRemovesOnlyCheckedRows() {
        addRow(jpeg("a.jpg").path, 1000)
        addRow(jpeg("b.jpg").path, 2000)
        addRow(jpeg("c.jpg").path, 3000)
        val a = start()
        // Delete with nothing checked removes no rows.
        select(a, R.id.nav_delete)
        assertEquals(3, paths().size)

        val rv = rows(a)
        // Children 0 and 2 are c.jpg and a.jpg, so only b.jpg is left.
        rv.getChildAt(0).findViewById<CheckBox>(R.id.cb_select).isChecked = true
        rv.getChildAt(2).findViewById<CheckBox>(R.id.cb_select).isChecked = true
        select(a, R.id.nav_delete)
        assertEquals(listOf("b.jpg"), names(rows(a)))
        assertTrue(paths().single().endsWith("/b.jpg"))
    }

    @Test
    fun aReusedRowViewShowsItsOwnCheck() {
        addRow(jpeg("a.jpg").path, 1000)
        addRow(jpeg("b.jpg").path, 2000)
        val a = start()
        val rv = rows(a)
        val adapter = rv.adapter!! as AdpFile
        // A spare holder is bound to row 0 (b.jpg, the newest) and checked, then rebound to row 1.
        // It must show unchecked, while row 0 stays marked, so the delete that follows removes
        // b.jpg and leaves a.jpg.
        val holder = adapter.createViewHolder(rv, 0)
        adapter.bindViewHolder(holder, 0)
        holder.cb_select.isChecked = true
        adapter.bindViewHolder(holder, 1)
        assertFalse(holder.cb_select.isChecked)
        select(a, R.id.nav_delete)
        assertEquals(listOf("a.jpg"), names(rows(a)))
    }

    @Test
    fun clearEmptiesTheList() {
        addRow(jpeg("a.jpg").path)
        addRow(jpeg("b.jpg").path)
        val a = start()
        // Clear removes every row from both the list and the table.
        select(a, R.id.nav_clear)
        assertEquals(0, rows(a).childCount)
        assertEquals(listOf<String>(), paths())
    }
}

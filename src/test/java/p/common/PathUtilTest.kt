/*
 * Checks how PathUtil.getPath turns file, content and document URIs into a file path, or into null
 * when it cannot. A fake provider is registered under the "media" and "downloads" authorities. It
 * answers every query with one DATA value that echoes the URI, selection and arguments it was
 * given, so each expected string shows exactly what PathUtil asked for. Document URIs only work
 * after documentsProvider has registered their authority with the documents-provider intent
 * filter.
 */
package p.common

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import p.AppTest

class PathUtilTest : AppTest() {
    /** Plays the platform's media and downloads providers: the data column tells what was asked. */
    class DataProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Builds a one-column cursor. If the URI's last segment is "404", the cursor has no row,
         * so the caller gets no data value.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val c = MatrixCursor(arrayOf(MediaStore.Images.Media.DATA))
            if (uri.lastPathSegment != "404")
                // Example: a query on .../media/5 with no selection and no args gives
                // ".../media/5?null=null". The string template prints a null selection and a null
                // joinToString result as "null".
                c.addRow(arrayOf("$uri?$selection=${args?.joinToString()}"))
            return c
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Adds a provider component with this authority to the shadow package manager and gives it the
     * DocumentsContract provider interface filter, the way a device's document providers are
     * declared.
     */
    private fun documentsProvider(authority: String) {
        val pm = shadowOf(app.packageManager)
        val name = ComponentName("docs", authority)
        pm.addProviderIfNotPresent(name).authority = authority
        pm.addIntentFilterForProvider(name, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }

    private fun path(uri: Uri) = PathUtil.getPath(app, uri)

    @Test
    fun fileAndContentUris() {
        // Content URIs with the "media" authority now resolve to DataProvider.
        Robolectric.setupContentProvider(DataProvider::class.java, "media")
        // A file URI comes back as its own path, without any query.
        assertEquals("/sdcard/a.jpg", path(Uri.parse("file:///sdcard/a.jpg")))
        assertEquals("content://media/external/images/media/5?null=null", path(Uri.parse("content://media/external/images/media/5")))
        // The provider returns an empty cursor, and the test expects null rather than an
        // exception.
        assertNull(path(Uri.parse("content://media/external/images/media/404")))
        // No provider is registered for "nobody", so resolving this URI must give null.
        assertNull(path(Uri.parse("content://nobody/5")))
    }

    @Test
    fun documentUris() {
        Robolectric.setupContentProvider(DataProvider::class.java, "media")
        Robolectric.setupContentProvider(DataProvider::class.java, "downloads")
        val external = "com.android.externalstorage.documents"
        val downloads = "com.android.providers.downloads.documents"
        val media = "com.android.providers.media.documents"
        listOf(external, downloads, media).forEach { documentsProvider(it) }

        // A "primary:" document ID is resolved directly against external storage, without any
        // query.
        assertEquals(Environment.getExternalStorageDirectory().toString() + "/DCIM/a.jpg",
            path(DocumentsContract.buildDocumentUri(external, "primary:DCIM/a.jpg")))
        assertEquals("content://downloads/public_downloads/12?null=null", path(DocumentsContract.buildDocumentUri(downloads, "12")))
        // A download ID that is not a bare number must give null.
        assertNull(path(DocumentsContract.buildDocumentUri(downloads, "msf:12")))
        // The "image", "video" and "audio" prefixes each pick that media type's external content
        // URI. The query uses selection "_id=?" with the part after the colon as its only
        // argument.
        assertEquals("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}?_id=?=7", path(DocumentsContract.buildDocumentUri(media, "image:7")))
        assertEquals("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}?_id=?=8", path(DocumentsContract.buildDocumentUri(media, "video:8")))
        assertEquals("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}?_id=?=9", path(DocumentsContract.buildDocumentUri(media, "audio:9")))
    }
}

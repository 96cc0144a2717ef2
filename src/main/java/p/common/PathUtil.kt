/*
 * Turns a content, document or file Uri into a filesystem path, or returns null when no path can
 * be found. On API 19 and later, document Uris are first mapped by their provider.
 * External-storage ids become a path directly. Download and media ids become a content Uri, plus
 * an _id selection for media. That Uri then goes through the same _data column query as any plain
 * content Uri.
 */
package p.common

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import java.net.URISyntaxException

object PathUtil {

	@SuppressLint("NewApi")
	@Throws(URISyntaxException::class)
	fun getPath(context: Context, arg_uri: Uri): String? {

		var uri = arg_uri
		var selection: String? = null
		var selectionArgs: Array<String>? = null

		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.applicationContext, uri)) {

			if (isExternalStorageDocument(uri)) {
				val docId = DocumentsContract.getDocumentId(uri)

				// An id such as "primary:DCIM/a.jpg" gives ["primary", "DCIM/a.jpg"]. Only the
				// primary volume maps under external storage; other volumes give null. An id
				// without ":" throws.
				val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }

				return if ("primary".equals(split[0], ignoreCase = true))
					Environment.getExternalStorageDirectory().toString() + "/" + split[1]
				else null

			} else if (isDownloadsDocument(uri)) {

				val id = DocumentsContract.getDocumentId(uri)

				// A non-numeric id, such as "msf:12", gives null.
				uri = ContentUris.withAppendedId(
					Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null
				)

			} else if (isMediaDocument(uri)) {
				val docId = DocumentsContract.getDocumentId(uri)
				val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }

				// Any other type, such as "document:5", leaves uri as the document Uri but still
				// queries it with _id=5.
				when (split[0]) {
					"image" -> uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					"video" -> uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					"audio" -> uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				}

				selection = "_id=?"
				selectionArgs = arrayOf(split[1])
			}
		}

		if ("content".equals(uri.scheme, ignoreCase = true)) {

			val projection = arrayOf(MediaStore.Images.Media.DATA)
			var cursor: Cursor? = null

			try {
				cursor = context.contentResolver
					.query(uri, projection, selection, selectionArgs, null)

				// A missing _data column or a null cursor throws, and the catch below turns that
				// into null. An empty result also gives null.
				val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
				if (cursor.moveToFirst()) {
					val path = cursor.getString(columnIndex)
					cursor.close()

					return path
				}
				cursor.close()

			} catch (e: Exception) {
				// unresolvable content uri: fall through and return null
				cursor?.close()
			}
		} else if ("file".equals(uri.scheme, ignoreCase = true)) {
			return uri.path
		}

		return null
	}

	/**
	 * These three checks compare the Uri authority with the authorities of the system document
	 * providers.
	 */
	fun isExternalStorageDocument(uri: Uri): Boolean {
		return "com.android.externalstorage.documents" == uri.authority
	}

	fun isDownloadsDocument(uri: Uri): Boolean {
		return "com.android.providers.downloads.documents" == uri.authority
	}

	fun isMediaDocument(uri: Uri): Boolean {
		return "com.android.providers.media.documents" == uri.authority
	}
}

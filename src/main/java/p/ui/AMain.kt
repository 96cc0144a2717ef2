/*
 * Lists the stored image entries, newest first, and adds new entries from an image shared into
 * this activity or picked after a storage permission check. An added entry is inserted into the
 * file table with its resolved path and the current time, then opened in the image viewer. A
 * constraint violation on insert only shows a toast. The bottom navigation can delete the checked
 * rows, clear the table or start the pick flow, and each change calls requery. Requery closes the
 * old cursor and builds a new adapter over a fresh one; the activity owns that cursor and closes
 * it on destroy.
 */
package p.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem

import p.common.LogDog
import p.common.PathUtil
import p.common.Util
import p.data.DB
import p.data.TblFile
import p.hideinjpg.R

class AMain: AppCompatActivity() {

    /**
     * The cursor the current adapter reads from. Each requery closes it and replaces it, and
     * onDestroy closes the last one.
     */
    private var _cursor : Cursor? = null
    /**
     * Holds the selection set used for deletion; because requery recreates it, every requery
     * clears the checked boxes.
     */
    private var _adapter : AdpFile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_main)
        supportActionBar?.hide()
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(_navigator)
    }

    override fun onStart() {
        super.onStart()
        // Only launch intents with an image MIME type are handled, once. The shared Uri is read
        // from the stream extra.
        if (intent.type != null)
            if (intent.type.startsWith("image/")) {
                val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                // Clearing the type marks the intent as handled. onStart runs again each time the
                // activity comes back to the foreground with the same intent, and without this the
                // image would be inserted again.
                intent.type = null
                receiveUri(imageUri)
            }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so rows added before the viewer opened show up on
        // return.
        requery()
    }

    override fun onDestroy() {
        super.onDestroy()
        _cursor?.close()
    }

    /**
     * Returning true marks the item as handled; item ids not listed fall through to false.
     */
    private val _navigator = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {
            R.id.nav_delete -> {
                if (_adapter != null) {
                    val adapter = _adapter!!
                    val selected = adapter.selected()
                    // Each selected id is deleted by its own where clause, and the list is rebuilt
                    // only if at least one row was removed.
                    if (selected.size > 0) {
                        selected.forEach {
                            LogDog.i(TAG, "delete from list:$it")
                            DB.sql().delete(TblFile.T_, "_id=$it", null)
                        }
                        requery()
                    }
                }
            }

            R.id.nav_open -> {
                checkPermission()
            }

            R.id.nav_clear -> {
                // The empty where clause applies no row filter, so the whole file table is
                // cleared.
                DB.sql().delete(TblFile.T_, "", null)
                requery()
            }

            else -> return@OnNavigationItemSelectedListener false
        }

        true

    }

    //  database stuff
    private fun requery() {
        _cursor?.close()
        // Ordering by time_ descending puts the most recently added file at position 0.
        _cursor = DB.query(TblFile, null, "time_ DESC")
        _adapter = AdpFile(this, _cursor!!)
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(this)
        // The RecyclerView outlives each requery, so the divider is added only the first time;
        // otherwise every requery would stack another divider.
        if (findViewById<RecyclerView>(R.id.rv).itemDecorationCount == 0)
            findViewById<RecyclerView>(R.id.rv).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.rv).adapter = _adapter
    }

    private fun receiveUri(uri : Uri) {
        // Turns the received Uri into a file path, which is the value stored in the table.
        val filepath = PathUtil.getPath(this, uri)
        LogDog.i(TAG, "ReceiveUri:$uri -> $filepath")
        // A Uri that resolves to no path is not stored: the list and the viewer need the path.
        if (filepath == null)
            return
        val cv = ContentValues()
        cv.put(TblFile.path_, filepath)
        cv.put(TblFile.time_, System.currentTimeMillis())
        try {
            // insertOrThrow returns the new row id, and the viewer loads the row by that id. When
            // it throws, the viewer is not opened.
            val _id = DB.sql().insertOrThrow(TblFile.T_, null, cv)
            val i = Intent(this, AImage::class.java)
            i.putExtra(AImage.ARG_FILE_ID, _id)
            startActivity(i)
        } catch (err : SQLiteConstraintException) {
            Util.showToast(R.string.main_err_already_in)
        }
    }

    //  image chooser
    private fun openImageChooser() {
        val intent = Intent(Intent.ACTION_PICK)
        // The picker is limited to this MIME type, and its result comes back in onActivityResult
        // under REQUEST_IMAGE.
        intent.type = "image/jpg"
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, an empty result or another request code is ignored.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE) {
            val uri = data.data
            receiveUri(uri!!)
        }
    }

    //  get permission
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            openImageChooser()
        else {
            // The rationale toast appears only when the system asks for one; the permission is
            // requested either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                Util.showToast(R.string.main_permission)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION)
            // Only one permission is requested, so only the first result is checked. An empty
            // result array, which an interrupted request gives, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openImageChooser()
            else
                Util.showToast(R.string.main_permission)
    }

    companion object {
        /**
         * These request codes tell the permission callback and the picker result apart.
         */
        const val REQUEST_PERMISSION = 101
        const val REQUEST_IMAGE = 102

        const val TAG = "AMain"
    }

}

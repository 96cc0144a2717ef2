/*
 * Binds rows of the file-table cursor to list items. Each item shows the file name taken from the
 * stored path, a Glide thumbnail loaded from that path, and a checkbox. The row id is stored as
 * the tag of both the image and the checkbox, so the shared listeners can tell which row was
 * touched. Tapping the image opens the viewer for that id, and checking the box adds the id to the
 * selection set that the activity reads when deleting. The adapter only moves the cursor and never
 * closes it.
 */
package p.ui

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.provider.BaseColumns
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.bumptech.glide.Glide

import p.data.TblFile
import p.hideinjpg.R

class AdpFile(private val _activity : Activity, private val _cursor: Cursor) : RecyclerView.Adapter<VHFile>() {

    /**
     * Column indexes are looked up once per cursor, and every bind then reuses them.
     */
    private val _indexId = _cursor.getColumnIndex(BaseColumns._ID)
    private val _indexPath = _cursor.getColumnIndex(TblFile.path_)
    /**
     * Ids of the checked rows are kept by id, not by position, so they stay correct while views
     * are recycled during scrolling.
     */
    private val _selected = HashSet<Long>()

    /**
     * This returns the live set itself, not a copy.
     */
    fun selected() : HashSet<Long> { return _selected }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHFile {
        val item = _activity.layoutInflater.inflate(R.layout.r_file, parent, false)
        val vh = VHFile(item)
        // Listeners are attached once per holder and read the row id from the view tag when the
        // event fires, so recycled holders need no new listeners.
        vh.iv.setOnClickListener(_clicker)
        vh.cb_select.setOnCheckedChangeListener(_selectChecker)
        return vh
    }

    override fun getItemCount(): Int {
        return _cursor.count
    }

    override fun onBindViewHolder(holder: VHFile, position: Int) {
        // The one shared cursor is moved to this position before any column is read.
        _cursor.moveToPosition(position)
        val path = _cursor.getString(_indexPath)!!
        holder.tv_filename.text = TblFile.getPureFileName(path)
        val id = _cursor.getLong(_indexId)
        holder.iv.tag = id
        // Both tags are set before isChecked, so the check-change listener it may fire records
        // this row's id and not the id of the previous row that used the view.
        holder.cb_select.tag = id
        // A reused view shows this row's own check; the listener then finds the set unchanged.
        holder.cb_select.isChecked = _selected.contains(id)
        Glide.with(_activity).load(path).into(holder.iv)
    }

    private val _selectChecker = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        val _id = buttonView.tag as Long
        if (isChecked)
            _selected.add(_id)
        else
            _selected.remove(_id)
    }

    private val _clicker = View.OnClickListener {
        val i = Intent(_activity, AImage::class.java)
        i.putExtra(AImage.ARG_FILE_ID, it.tag as Long)
        _activity.startActivity(i)
    }

}

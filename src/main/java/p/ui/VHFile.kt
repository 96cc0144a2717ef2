/*
 * Holds the three views of one list row, looked up once when the holder is created.
 */
package p.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import p.hideinjpg.R

class VHFile(v : View) : RecyclerView.ViewHolder(v) {
    val tv_filename : TextView = v.findViewById(R.id.tv_filename)
    val iv : ImageView = v.findViewById(R.id.iv)
    val cb_select : CheckBox = v.findViewById(R.id.cb_select)
}

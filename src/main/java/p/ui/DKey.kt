/*
 * Shows a dialog that asks for a key. OK passes the entered text to the callback only when it is
 * not empty, and the dialog closes either way.
 */
package p.ui

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import p.hideinjpg.R

class DKey(context: Context, private val _callback: (String)->Unit) : Dialog(context) {

    init {
        setTitle(R.string.app_name)
        setContentView(R.layout.d_key)
        findViewById<Button>(R.id.btn_ok).setOnClickListener {
            okClicked()
        }
    }

    private fun okClicked() {
        val et : EditText = findViewById(R.id.et_key)
        val s = et.text.toString()
        if (s.isNotEmpty())
            _callback(s)
        dismiss()
    }

}

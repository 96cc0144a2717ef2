/*
 * Shows a JPEG chosen by its File-table id and lets the user read or edit text hidden in its XMP
 * metadata. onStart loads the path once, shows the image and uses XMLExpert to split the XMP into
 * a key digest and encrypted text. Without a digest the text is decrypted with the built-in key.
 * Otherwise the fields are locked and a DKey dialog asks for a key, which _keyEnteredListener
 * checks. Saving writes new XMP into a temporary copy, and that copy then overwrites the original.
 */
package p.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import org.apache.sanselan.common.byteSources.ByteSourceFile
import org.apache.sanselan.formats.jpeg.JpegImageParser
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter
import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TblFile
import p.hideinjpg.R
import java.io.File
import java.io.FileOutputStream

//only arg : ARG_FILE_ID
class AImage : AppCompatActivity() {
    companion object {
        const val TAG = "AImage"

        const val ARG_FILE_ID = "ARG_FILE_ID"
    }

    private var _fileId = 0L
    private var _fileFullname:String? = null
    private var _raw:String? = null
    private var _key:String? = null
    /**
     * Null or empty means there is no digest to check, so saving needs no key.
     */
    internal var _keySha:String? = null
    private var _xml:String? = null
    internal var _decrypted:String? = null
    /**
     * Counts each change of the encrypt checkbox; only the tenth change flips file logging.
     */
    private var _count = 0

    private val _navigator = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.op_send -> {
                Util.showAlert(this, R.string.image_share_alert) {
                    share()
                }
                true
            }
            R.id.op_save -> {
                // E.g. an image with a digest but no matching key yet gets the toast, while one
                // without XMP or without a digest saves directly.
                if(_keySha.isNullOrEmpty() || !_decrypted.isNullOrEmpty()) {
                    saveXmp()
                }else{
                    Util.showToast(R.string.image_no_key)
                }

                true
            }
            R.id.op_cancel -> {
                finish()
                true
            }
            else -> false
        }
    }

    private val _cbEncryptChecker = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        _count++

        if(_count == 10){//let's make a secret function to support log to file
            // Writes back the inverse of the stored flag and applies it to LogDog.
            val logToFile = !MyPref.getPref(MyPref.PREF_LOG_TO_FILE, MyPref.PREF_LOG_TO_FILE_DEFAULT)
            MyPref.setPref(MyPref.PREF_LOG_TO_FILE, logToFile)
            Util.showToast("Log to file: $logToFile")
            LogDog.fileMode(logToFile)
        }

        if(isChecked) {
            findViewById<EditText>(R.id.et_key).isEnabled = true
        }else{
            // Unchecking empties the key field, so a later save passes an empty key to createXml.
            findViewById<EditText>(R.id.et_key).setText("")
            findViewById<EditText>(R.id.et_key).isEnabled = false
        }
    }

    private fun saveXmp() {
        try {
            val raw = findViewById<EditText>(R.id.et_text).text.toString()
            val key = findViewById<EditText>(R.id.et_key).text.toString()

            val xml = XMLExpert.createXml(raw, key)

            //write to a temporary file in the app's files folder first
            val i = _fileFullname!!.lastIndexOf("/")
            // E.g. /sdcard/a/b.jpg is written to <filesDir>/b.jpg.
            val fname = _fileFullname!!.substring(i+1)
            val out = PApp.instance_!!.filesDir.path + "/" + fname
            val inFile = File(_fileFullname)
            // use closes the temporary stream before the copy below reads that file.
            FileOutputStream(out).use { JpegXmpRewriter().updateXmpXml(inFile, it, xml) }
            //OK, let's copy the tmp file to overwrite original
            val tmp = File(out)
            // A failure in any of these steps only shows its message and leaves the screen open.
            tmp.copyTo(inFile, true)

            Util.showToast(R.string.image_saved)
            finish()
        } catch (e: Exception) {
            Util.showToast(e.message)
        }
    }

    /**
     * DKey calls this with the entered key. The key is stored even on a mismatch, and only a
     * matching digest decrypts _raw and unlocks the fields that onStart locked.
     */
    private val _keyEnteredListener = { key: String ->
        _key = key
        if(XMLExpert.keyDigest(key) != _keySha) {
            Util.showToast(R.string.image_key_not_match)
        }else{
            _decrypted = AESEncryptor.decrypt(_raw!!, key)
            findViewById<EditText>(R.id.et_text).setText(_decrypted)
            findViewById<EditText>(R.id.et_text).isEnabled = true

            findViewById<CheckBox>(R.id.cb_encrypt).isEnabled = true

            findViewById<EditText>(R.id.et_key).isEnabled = true
            findViewById<EditText>(R.id.et_key).setText(key)
        }
    }

    fun share() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"

        // Shares the original file through a file Uri in a chooser.
        val uri = Uri.fromFile(File(_fileFullname))

        share.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(share, resources.getText(R.string.image_share_from)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_image)

        supportActionBar?.hide()

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(_navigator)

        findViewById<CheckBox>(R.id.cb_encrypt).setOnCheckedChangeListener(_cbEncryptChecker)

        // A missing extra gives 0, which onStart treats as nothing to load.
        _fileId = intent.getLongExtra(ARG_FILE_ID, 0)

        LogDog.i(TAG, "Opening file id $_fileId")
    }

    override fun onStart() {
        super.onStart()

        // break jumps to the soft-input line below, but the return on missing XMP skips that line.
        do {
            // The file is read once; coming back keeps the edits and the entered key.
            if (_fileId <= 0 || _fileFullname != null)
                break

            // !! throws if no path comes back for this id.
            _fileFullname = DB.getString(TblFile, TblFile.path_, _fileId)!!
            findViewById<TextView>(R.id.tv_filename).text = TblFile.getPureFileName(_fileFullname!!)

            Glide.with(this).load(_fileFullname).into(findViewById<ImageView>(R.id.iv))

            val byteSourceFile = ByteSourceFile(File(_fileFullname))
            val parser = JpegImageParser()
            _xml = parser.getXmpXml(byteSourceFile, null)

            if(_xml.isNullOrEmpty())
                return

            _keySha = XMLExpert.getKey(_xml!!)
            _raw = XMLExpert.extract(_xml!!)

            if(_keySha.isNullOrEmpty()) {//no key digest: decrypt with the built-in key
                _decrypted = AESEncryptor.decrypt(_raw!!, PApp.instance_!!.getString(R.string.image_key))
                findViewById<EditText>(R.id.et_text).setText(_decrypted)
                break
            }

            findViewById<EditText>(R.id.et_text).setText(_raw)//show the encrypted raw text first
            findViewById<EditText>(R.id.et_text).isEnabled = false
            findViewById<CheckBox>(R.id.cb_encrypt).isEnabled = false
            // If this changes the box, _cbEncryptChecker runs, counts a toggle and enables et_key;
            // the next line then disables it again.
            findViewById<CheckBox>(R.id.cb_encrypt).isChecked = true
            findViewById<EditText>(R.id.et_key).isEnabled = false

            // The fields stay locked until the dialog reports a key whose digest matches.
            DKey(this, _keyEnteredListener).show()
        } while (false)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }
}

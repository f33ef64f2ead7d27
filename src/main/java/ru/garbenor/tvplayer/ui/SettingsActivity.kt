/*
 * Settings screen for choosing the playlist source, setting a four-digit PIN and updating the app.
 * The source can be a typed URL or a document picked through the system picker, and both paths end
 * in apply. apply loads the playlist through PlaylistRepository and, on success, refreshes the
 * current-source label from what the repository reports. The update flow checks, downloads with
 * progress and then installs. All views are bound in onCreate before any listener can call apply
 * or updateCurrentSource.
 */
package ru.garbenor.tvplayer.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.garbenor.tvplayer.R
import ru.garbenor.tvplayer.data.PinManager
import ru.garbenor.tvplayer.data.PlaylistRepository
import ru.garbenor.tvplayer.data.Updater

class SettingsActivity : AppCompatActivity() {

    private lateinit var urlInput: EditText
    private lateinit var loadUrlBtn: Button
    private lateinit var pickFileBtn: Button
    /**
     * Shared status line for the URL, PIN, update and file flows; internal, so other code in the
     * module can also write it.
     */
    internal lateinit var statusText: TextView
    private lateinit var currentSource: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        urlInput = findViewById(R.id.urlInput)
        loadUrlBtn = findViewById(R.id.loadUrlButton)
        pickFileBtn = findViewById(R.id.pickFileButton)
        statusText = findViewById(R.id.settingsStatus)
        currentSource = findViewById(R.id.currentSource)
        progress = findViewById(R.id.settingsProgress)

        // Prefill only when the stored source is a URL; a file source's value is the picked URI
        // string and is not shown here.
        if (PlaylistRepository.sourceType(this) == PlaylistRepository.SOURCE_URL) urlInput.setText(PlaylistRepository.sourceValue(this))
        updateCurrentSource()

        loadUrlBtn.setOnClickListener {
            val url = urlInput.text.toString().trim()
            // Blank or whitespace-only input stops here with a hint, so apply is not called and
            // the stored source stays as it was.
            if (url.isEmpty()) { statusText.text = getString(R.string.enter_url_hint); return@setOnClickListener }
            apply(PlaylistRepository.SOURCE_URL, url)
        }

        val pinInput: EditText = findViewById(R.id.pinInput)
        findViewById<Button>(R.id.savePinButton).setOnClickListener {
            val pin = pinInput.text.toString()
            // Accepts exactly four characters that are all digits, e.g. "0427"; "427" or "04a7"
            // show pin_invalid.
            if (pin.length == 4 && pin.all { it.isDigit() }) {
                // The PIN is stored, lock() is called, and the field is cleared afterwards so the
                // typed PIN does not stay on screen.
                PinManager.setPin(this, pin); PinManager.lock()
                pinInput.setText("")
                statusText.text = getString(R.string.pin_saved)
            } else statusText.text = getString(R.string.pin_invalid)
        }

        val updBtn: Button = findViewById(R.id.appUpdateButton)
        updBtn.setOnClickListener {
            // Disabled to prevent overlapping checks; re-enabled when no update is found or once
            // the download has returned.
            updBtn.isEnabled = false
            statusText.text = getString(R.string.update_checking)
            lifecycleScope.launch {
                val info = Updater.check(this@SettingsActivity)
                // A null result means no update; the status shows the installed versionName
                // instead.
                if (info == null) {
                    val cur = packageManager.getPackageInfo(packageName, 0).versionName
                    statusText.text = getString(R.string.update_none, cur)
                    updBtn.isEnabled = true
                    return@launch
                }
                // The progress callback sets text through runOnUiThread, so it is safe whichever
                // thread download calls it from.
                val file = Updater.download(this@SettingsActivity, info) { p ->
                    runOnUiThread { statusText.text = getString(R.string.update_downloading, p) }
                }
                updBtn.isEnabled = true
                if (file != null) {
                    statusText.text = ""
                    Updater.install(this@SettingsActivity, file)
                } else {
                    statusText.text = getString(R.string.update_failed)
                }
            }
        }

        pickFileBtn.setOnClickListener {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            // Uses the older result API; the picked document comes back in onActivityResult under
            // REQ_PICK_FILE.
            @Suppress("DEPRECATION")
            startActivityForResult(i, REQ_PICK_FILE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request code or a missing URI returns without changing the
        // source.
        if (requestCode == REQ_PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            // Keep read access to the picked document; not every provider allows it
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {}
            // The URI string is stored as the value and loaded through the same path as a URL.
            apply(PlaylistRepository.SOURCE_FILE, uri.toString())
        }
    }

    private fun apply(type: String, value: String) {
        // The spinner is shown and the status cleared before loading, and hidden again before
        // either outcome is shown.
        progress.visibility = View.VISIBLE
        statusText.text = ""
        lifecycleScope.launch {
            val result = PlaylistRepository.loadFromSource(this@SettingsActivity, type, value)
            progress.visibility = View.GONE
            // Success shows the entry count, e.g. 120 for a 120-item list, and refreshes the
            // label. Failure shows the exception message, or an empty one, and leaves the label
            // unchanged.
            result.fold(
                onSuccess = { list ->
                    statusText.text = getString(R.string.playlist_loaded, list.size)
                    updateCurrentSource()
                },
                onFailure = { e ->
                    statusText.text = getString(R.string.load_error, e.message ?: "")
                }
            )
        }
    }

    private fun updateCurrentSource() {
        val type = PlaylistRepository.sourceType(this)
        val value = PlaylistRepository.sourceValue(this)
        // A URL shows its value and a file shows fixed text without the URI. Any other type,
        // including no saved source, shows the none text.
        currentSource.text = when (type) {
            PlaylistRepository.SOURCE_URL -> getString(R.string.current_source_url, value)
            PlaylistRepository.SOURCE_FILE -> getString(R.string.current_source_file)
            else -> getString(R.string.current_source_none)
        }
    }

    companion object {
        /**
         * Only needs to match the check in onActivityResult.
         */
        private const val REQ_PICK_FILE = 42
    }
}

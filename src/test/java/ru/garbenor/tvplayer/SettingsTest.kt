package ru.garbenor.tvplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garbenor.tvplayer.data.PinManager
import ru.garbenor.tvplayer.data.PlaylistRepository
import ru.garbenor.tvplayer.ui.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val status = act.findViewById<TextView>(R.id.settingsStatus)

    private fun loadUrl(url: String) {
        status.text = "-"
        act.findViewById<EditText>(R.id.urlInput).setText(url)
        act.findViewById<Button>(R.id.loadUrlButton).performClick()
        waitFor { status.text.isNotEmpty() }
    }

    @Test
    fun loadsPlaylistFromUrlThroughRedirect() {
        val server = serve(mapOf("/old" to (302 to "->/list.m3u"), "/list.m3u" to (200 to PLAYLIST)))
        try {
            val url = server.url("/old")
            loadUrl(url)
            assertEquals(act.getString(R.string.playlist_loaded, 5), status.text.toString())
            assertEquals(act.getString(R.string.current_source_url, url),
                act.findViewById<TextView>(R.id.currentSource).text.toString())
            assertEquals(url, PlaylistRepository.sourceValue(act))

            loadUrl(" ")
            assertEquals(act.getString(R.string.enter_url_hint), status.text.toString())
            loadUrl(server.url("/missing"))
            assertEquals(act.getString(R.string.load_error, "HTTP 404 при загрузке плейлиста"), status.text.toString())
            assertEquals(url, PlaylistRepository.sourceValue(act))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun loadsPlaylistFromPickedFile() {
        val uri = Uri.parse("content://docs/list.m3u")
        shadowOf(act.contentResolver).registerInputStream(uri, PLAYLIST.byteInputStream())
        act.findViewById<Button>(R.id.pickFileButton).performClick()
        val request = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        status.text = ""
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { status.text.isNotEmpty() }
        assertEquals(act.getString(R.string.playlist_loaded, 5), status.text.toString())
        assertEquals(PlaylistRepository.SOURCE_FILE to uri.toString(),
            PlaylistRepository.sourceType(act) to PlaylistRepository.sourceValue(act))
    }

    @Test
    fun savesFourDigitPinOnly() {
        val pin = act.findViewById<EditText>(R.id.pinInput)
        val save = act.findViewById<Button>(R.id.savePinButton)
        pin.setText("12a")
        save.performClick()
        assertEquals(act.getString(R.string.pin_invalid), status.text.toString())
        assertEquals(PinManager.DEFAULT_PIN, PinManager.pin(act))
        pin.setText("4321")
        save.performClick()
        assertEquals("4321" to act.getString(R.string.pin_saved), PinManager.pin(act) to status.text.toString())
    }

    @Test
    fun updateCheckWithoutServerSaysNone() {
        act.findViewById<Button>(R.id.appUpdateButton).performClick()
        val none = act.getString(R.string.update_none, "1.0")
        waitFor { status.text.toString() == none }
    }
}

package ru.garbenor.tvplayer

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.garbenor.tvplayer.data.EpgRepository
import ru.garbenor.tvplayer.data.PinManager
import ru.garbenor.tvplayer.data.PlaylistRepository
import ru.garbenor.tvplayer.ui.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PinManager.lock()
        File(ctx.filesDir, "playlist_cache.m3u").writeText(PLAYLIST)
        PlaylistRepository.loadFromCache(ctx)
    }

    private fun launch(number: Int): PlayerActivity = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(ctx, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_CHANNEL, number)).setup().get()

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun playsChosenChannelWithOverlayAndEpg() {
        val now = System.currentTimeMillis() / 1000
        File(ctx.filesDir, "epg_cache.json").writeText("""{"channels": {"rbc": [
            [${now - 1800}, ${now + 1800}, "Рынки"], [${now + 1800}, ${now + 3600}, "Итоги"]]}}""")
        runBlocking { EpgRepository.load(ctx) }
        val player = launch(5)
        assertEquals(listOf("5", "РБК", "Новости"), listOf(player.text(R.id.overlayNumber), player.text(R.id.overlayName), player.text(R.id.overlayGroup)))
        assertTrue(player.text(R.id.overlayNow).startsWith("Сейчас: Рынки"))
        assertTrue(player.text(R.id.overlayNext).startsWith("Далее: Итоги"))
        assertEquals("http://127.0.0.1:9/5",
            player.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun zapsWithWrapAndSkipsLockedAdult() {
        val player = launch(3)
        val seen = listOf(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
            .map { player.press(it); player.text(R.id.overlayNumber) }
        assertEquals(listOf("5", "1", "5", "3"), seen)
    }

    @Test
    fun typedDigitsSwitchAfterTwoSeconds() {
        val player = launch(1)
        player.press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2)
        assertEquals("02" to "1", player.text(R.id.digitText) to player.text(R.id.overlayNumber))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("2" to View.GONE, player.text(R.id.overlayNumber) to player.findViewById<View>(R.id.digitText).visibility)
    }

    @Test
    fun drawerOpensOnOkAndClosesOnBack() {
        val player = launch(1)
        val drawer = player.findViewById<View>(R.id.channelDrawer)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, drawer.visibility)
        player.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, drawer.visibility)
    }

    @Test
    fun streamErrorShowsMessageAndRetriesAfterFiveSeconds() {
        var hits = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> hits++; ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            File(ctx.filesDir, "playlist_cache.m3u").writeText("#EXTINF:-1,Сломанный\n${server.url("/live")}\n")
            PlaylistRepository.loadFromCache(ctx)
            val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
            val player = controller.get()
            val error = player.findViewById<View>(R.id.errorText)
            waitFor { error.visibility == View.VISIBLE }
            assertEquals(ctx.getString(R.string.stream_error), player.text(R.id.errorText))
            var before = hits
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            waitFor { hits > before && error.visibility == View.VISIBLE }
            // Leaving the screen before the retry keeps the stream stopped; coming back retries again.
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertFalse(player.findViewById<PlayerView>(R.id.playerView).player!!.playWhenReady)
            before = hits
            controller.start()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            waitFor { hits > before }
        } finally {
            server.stop(0)
        }
    }
}

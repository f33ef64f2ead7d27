/*
 * Runs a full-screen TV player screen. On creation it makes sure the channel list is loaded, or
 * closes if that fails. It then picks the channel from the intent extra, falling back to the first
 * channel, builds one ExoPlayer and starts playback. Remote keys drive zapping, typed channel
 * numbers, a channel drawer and an info overlay. Every timed step (hiding the overlay, committing
 * typed digits, retrying a failed stream) goes through one main-thread Handler, so each can be
 * restarted by removing it and posting it again. The current channel is the shared state: play()
 * sets it, and zapping, the drawer, the overlay and the retry all read it. Channels in the adult
 * category are left out of zapping, number entry and the drawer unless PinManager reports
 * unlocked.
 */
package ru.garbenor.tvplayer.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.garbenor.tvplayer.R
import ru.garbenor.tvplayer.data.EpgRepository
import ru.garbenor.tvplayer.data.PinManager
import ru.garbenor.tvplayer.data.PlaylistRepository
import ru.garbenor.tvplayer.model.Channel
import ru.garbenor.tvplayer.parser.Categorizer

class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CHANNEL = "channel"
        private const val OVERLAY_TIMEOUT_MS = 4_000L
        private const val DIGIT_TIMEOUT_MS = 2_000L
        private const val RETRY_DELAY_MS = 5_000L
    }

    private lateinit var playerView: PlayerView
    private lateinit var overlay: View
    private lateinit var overlayNumber: TextView
    private lateinit var overlayName: TextView
    private lateinit var overlayGroup: TextView
    private lateinit var digitText: TextView
    private lateinit var errorText: TextView
    private lateinit var buffering: ProgressBar
    private lateinit var drawer: View
    private lateinit var drawerList: RecyclerView

    private var player: ExoPlayer? = null
    private var current: Channel? = null
    /**
     * Digits typed on the remote so far, at most four characters; applyDigits() empties it when it
     * commits them.
     */
    private var digits = ""

    private val handler = Handler(Looper.getMainLooper())
    private val hideOverlay = Runnable { overlay.visibility = View.GONE }
    private val commitDigits = Runnable { applyDigits() }
    /**
     * Reloads whatever channel is current when it runs; onPlayerError posts it 5 seconds after an
     * error.
     */
    private val retry = Runnable {
        current?.let { play(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        playerView = findViewById(R.id.playerView)
        overlay = findViewById(R.id.channelOverlay)
        overlayNumber = findViewById(R.id.overlayNumber)
        overlayName = findViewById(R.id.overlayName)
        overlayGroup = findViewById(R.id.overlayGroup)
        digitText = findViewById(R.id.digitText)
        errorText = findViewById(R.id.errorText)
        buffering = findViewById(R.id.buffering)
        drawer = findViewById(R.id.channelDrawer)
        drawerList = findViewById(R.id.drawerList)

        if (PlaylistRepository.channels.isEmpty()) {
            // If the cache gives back null, the screen closes, and the return stops onCreate
            // before any views or the player are set up.
            PlaylistRepository.loadFromCache(this) ?: run {
                finish(); return
            }
        }

        // A missing extra means channel number 1; if no channel has the requested number, playback
        // starts on the first channel in the list.
        val startNumber = intent.getIntExtra(EXTRA_CHANNEL, 1)
        val startChannel = PlaylistRepository.channels.firstOrNull { it.number == startNumber }
            ?: PlaylistRepository.channels.first()

        // The drawer and player must exist before play(): play() skips playback silently while
        // player is null, and it shows the overlay.
        setupDrawer()
        initPlayer()
        play(startChannel)
    }

    private fun initPlayer() {
        // Arguments in order: minimum buffer 4 s, maximum 30 s, 1 s buffered before playback
        // starts, 2 s buffered before it resumes after a stall.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(4_000, 30_000, 1_000, 2_000)
            .build()
        val exo = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
        playerView.player = exo
        // The built-in controls are off because onKeyDown handles all remote keys.
        playerView.useController = false

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                buffering.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (state == Player.STATE_READY) errorText.visibility = View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                errorText.text = getString(R.string.stream_error)
                errorText.visibility = View.VISIBLE
                // Removing before posting keeps a single pending retry when errors come in quick
                // succession.
                handler.removeCallbacks(retry)
                handler.postDelayed(retry, RETRY_DELAY_MS)
            }
        })
        player = exo
    }

    private fun play(channel: Channel) {
        current = channel
        // Drops any pending retry so that switching channels does not trigger a second reload 5
        // seconds later.
        handler.removeCallbacks(retry)
        errorText.visibility = View.GONE
        // Remembers the channel number on every switch, including zaps and retries.
        PlaylistRepository.saveLastChannel(this, channel.number)
        player?.apply {
            setMediaItem(MediaItem.fromUri(channel.url))
            prepare()
            playWhenReady = true
        }
        showOverlay(channel)
    }

    private fun showOverlay(channel: Channel) {
        overlayNumber.text = channel.number.toString()
        overlayName.text = channel.name
        overlayGroup.text = channel.category
        overlayGroup.visibility = View.VISIBLE

        val nowText = findViewById<TextView>(R.id.overlayNow)
        val nextText = findViewById<TextView>(R.id.overlayNext)
        val progress = findViewById<ProgressBar>(R.id.overlayProgress)
        // Now and next are each nullable and are handled separately below.
        val (now, next) = EpgRepository.nowNext(channel.tvgId)
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // EPG times are seconds since the epoch, so they are multiplied by 1000 for Date.
        if (now != null) {
            nowText.text = getString(
                R.string.epg_now, now.title,
                fmt.format(Date(now.start * 1000)),
                fmt.format(Date(now.stop * 1000))
            )
            // Example: start 1000, stop 4600, current time 2800 gives elapsed 1800 over a span of
            // 3600, so progress is 50. The minimum span of 1 avoids dividing by zero, and coerceIn
            // caps the bar when the clock is outside the programme.
            val span = (now.stop - now.start).coerceAtLeast(1)
            val elapsed = System.currentTimeMillis() / 1000 - now.start
            progress.progress = (elapsed * 100 / span).toInt().coerceIn(0, 100)
            nowText.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
        } else {
            nowText.visibility = View.GONE
            progress.visibility = View.GONE
        }
        if (next != null) {
            nextText.text = getString(
                R.string.epg_next, next.title,
                fmt.format(Date(next.start * 1000))
            )
            nextText.visibility = View.VISIBLE
        } else {
            nextText.visibility = View.GONE
        }

        overlay.visibility = View.VISIBLE
        // Every showing restarts the 4-second hide timer.
        handler.removeCallbacks(hideOverlay)
        handler.postDelayed(hideOverlay, OVERLAY_TIMEOUT_MS)
    }

    private fun visibleChannels(): List<Channel> =
        if (PinManager.unlocked) PlaylistRepository.channels
        else PlaylistRepository.channels.filter { it.category != Categorizer.ADULT }

    private fun setupDrawer() {
        // The rows are built once, from visibleChannels() as it stands at creation, and are not
        // rebuilt when the drawer opens.
        val adapter = ChannelAdapter(ChannelAdapter.buildRows(visibleChannels()), true) { ch ->
            closeDrawer()
            play(ch)
        }
        drawerList.layoutManager = LinearLayoutManager(this)
        drawerList.adapter = adapter
    }

    private fun openDrawer() {
        drawer.visibility = View.VISIBLE
        val adapter = drawerList.adapter as ChannelAdapter
        // With no current channel the list starts at position 0; a negative position skips both
        // scrolling and focus.
        val pos = current?.let { adapter.channelPosition(it.number) } ?: 0
        if (pos >= 0) {
            drawerList.scrollToPosition(pos)
            // Posting waits until the scroll has laid out the row, so its view holder can be found
            // and focused.
            drawerList.post {
                drawerList.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            }
        }
    }

    private fun closeDrawer() {
        drawer.visibility = View.GONE
    }

    private fun zap(delta: Int) {
        val list = visibleChannels()
        if (list.isEmpty()) return
        // If the current channel is not in the list, idx is -1. Example with 10 channels: delta 1
        // goes to index 0, and delta -1 goes to index 8. From index 0, delta -1 wraps to index 9.
        val idx = list.indexOfFirst { it.number == current?.number }
        val next = list[(idx + delta + list.size) % list.size]
        play(next)
    }

    private fun pushDigit(d: Int) {
        // After four digits, further digits are ignored until the pending commit runs.
        if (digits.length >= 4) return
        digits += d
        digitText.text = digits
        digitText.visibility = View.VISIBLE
        // Each digit restarts the 2-second timer, so the number is committed only after a pause in
        // typing.
        handler.removeCallbacks(commitDigits)
        handler.postDelayed(commitDigits, DIGIT_TIMEOUT_MS)
    }

    private fun applyDigits() {
        // Leading zeros drop out, so "012" selects channel 12. A number with no visible channel
        // just clears the entry.
        val number = digits.toIntOrNull()
        digits = ""
        digitText.visibility = View.GONE
        if (number != null) {
            visibleChannels().firstOrNull { it.number == number }?.let { play(it) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While the drawer is open, only Back is handled here and every other key goes to the
        // default handling.
        if (drawer.visibility == View.VISIBLE) {
            return if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeDrawer(); true
            } else super.onKeyDown(keyCode, event)
        }
        when (keyCode) {
            // Up moves to the next channel in list order, wrapping from the last channel to the
            // first.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> { zap(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU -> { openDrawer(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_INFO -> {
                current?.let { showOverlay(it) }
                return true
            }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                pushDigit(keyCode - KeyEvent.KEYCODE_0); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Playback is only paused in onStop and resumed in onStart; the player is kept until
     * onDestroy. A pending retry is dropped in onStop and scheduled again in onStart while the
     * stream error stands.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(retry)
        player?.pause()
    }

    override fun onStart() {
        super.onStart()
        player?.play()
        // onStop cancelled the retry, so it is posted again if the player still holds an error.
        if (player?.playerError != null) handler.postDelayed(retry, RETRY_DELAY_MS)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every posted runnable, so none of them can touch the views or the player after
        // release.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }
}

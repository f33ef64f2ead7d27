/*
 * Main screen: it loads the playlist, then shows its channels in a five-column grid filtered by a
 * row of category chips, and puts the adult category behind a four-digit PIN overlay. onCreate
 * binds the views, restores the saved category and starts the license, update and EPG coroutines.
 * Each onResume calls refresh, which loads channels through PlaylistRepository and then runs
 * buildChips and showChannels. The shared selectedCategory field decides both which chip is
 * highlighted and what visibleChannels returns. While the PIN overlay is visible, onKeyDown takes
 * every key and collects digits in pinInput until four are typed.
 */
package ru.garbenor.tvplayer.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import ru.garbenor.tvplayer.R
import ru.garbenor.tvplayer.data.EpgRepository
import ru.garbenor.tvplayer.data.LicenseManager
import ru.garbenor.tvplayer.data.PinManager
import ru.garbenor.tvplayer.data.PlaylistRepository
import ru.garbenor.tvplayer.data.Updater
import ru.garbenor.tvplayer.model.Channel
import ru.garbenor.tvplayer.parser.Categorizer

class MainActivity : AppCompatActivity() {

    private lateinit var grid: RecyclerView
    private lateinit var status: TextView
    private lateinit var subtitle: TextView
    private lateinit var progress: ProgressBar
    private lateinit var settingsBtn: Button
    private lateinit var chipsRow: LinearLayout
    private lateinit var pinOverlay: View
    private lateinit var pinDots: TextView
    private lateinit var pinError: TextView

    /**
     * Holds a real category name, the ALL sentinel (no filter) or Categorizer.HD_VIRTUAL, which is
     * computed from channel names rather than stored on channels.
     */
    private var selectedCategory = ALL
    /**
     * The locked chip that opened the PIN overlay; it is applied after a successful unlock and
     * cleared by hidePinOverlay.
     */
    private var pendingCategory: String? = null
    /**
     * Digits typed so far, between zero and four characters.
     */
    private var pinInput = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        grid = findViewById(R.id.channelGrid)
        status = findViewById(R.id.statusText)
        subtitle = findViewById(R.id.subtitle)
        progress = findViewById(R.id.progress)
        settingsBtn = findViewById(R.id.settingsButton)
        chipsRow = findViewById(R.id.chipsRow)
        pinOverlay = findViewById(R.id.pinOverlay)
        pinDots = findViewById(R.id.pinDots)
        pinError = findViewById(R.id.pinError)

        // Restores the last chosen category; if it no longer exists, showChannels falls back to
        // ALL.
        selectedCategory = getSharedPreferences("tvplayer", MODE_PRIVATE)
            .getString(KEY_SELECTED_CAT, ALL) ?: ALL

        settingsBtn.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // With no source configured, Settings opens on top of this screen; on return, onResume
        // runs refresh again.
        if (PlaylistRepository.sourceType(this) == null) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // These three coroutines run independently on lifecycleScope; none waits for the others.
        checkLicense()
        checkForUpdate()
        loadEpg()
    }

    private fun checkLicense() {
        lifecycleScope.launch {
            val s = LicenseManager.check(this@MainActivity)
            // An inactive license sends the user to activation and finishes this activity, so Back
            // does not return here.
            if (!s.active) {
                startActivity(Intent(this@MainActivity, ActivationActivity::class.java))
                finish()
            }
        }
    }

    private fun loadEpg() {
        lifecycleScope.launch {
            // The adapter is null until channels have been shown; in that case nothing is
            // notified, and the next showChannels builds a fresh adapter anyway.
            if (EpgRepository.load(this@MainActivity)) grid.adapter?.notifyDataSetChanged()
        }
    }

    private fun checkForUpdate() {
        val btn = findViewById<Button>(R.id.updateButton)
        lifecycleScope.launch {
            // A null result means no update, and the button is left untouched.
            val update = Updater.check(this@MainActivity) ?: return@launch
            btn.text = getString(R.string.update_available, update.name)
            btn.visibility = View.VISIBLE
            btn.setOnClickListener {
                // Disabled so a second tap cannot start another download while one is running.
                btn.isEnabled = false
                lifecycleScope.launch {
                    // The progress callback is wrapped in runOnUiThread because it may be called
                    // off the main thread.
                    val apk = Updater.download(this@MainActivity, update) { p ->
                        runOnUiThread { btn.text = getString(R.string.update_downloading, p) }
                    }
                    // Re-enabled on success and on failure, so a failed download can be retried
                    // with the same listener.
                    btn.isEnabled = true
                    if (apk != null) {
                        btn.text = getString(R.string.update_available, update.name)
                        Updater.install(this@MainActivity, apk)
                    } else {
                        btn.text = getString(R.string.update_failed)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from Settings reloads the playlist.
        refresh()
    }

    private fun refresh() {
        if (PlaylistRepository.sourceType(this) == null) {
            showStatus(getString(R.string.no_source_hint)); return
        }
        progress.visibility = View.VISIBLE
        status.visibility = View.GONE
        lifecycleScope.launch {
            val result = PlaylistRepository.load(this@MainActivity)
            progress.visibility = View.GONE
            result.onSuccess { channels ->
                subtitle.text = resources.getQuantityString(R.plurals.channel_count, channels.size, channels.size)
                buildChips()
                showChannels()
            }.onFailure {
                showStatus(getString(R.string.load_error, it.message ?: ""))
            }
        }
    }

    private fun categories(): List<String> {
        val all = PlaylistRepository.channels
        // Distinct categories of all channels, ordered by Categorizer.sortCategories.
        var cats = Categorizer.sortCategories(all.map { it.category }.toSet())
        // Counts non-adult channels whose name isHd. For example, one HD news channel and one HD
        // adult channel give 1, so HD_VIRTUAL is put first.
        val hdCount = all.count { Categorizer.isHd(it.name) && it.category != Categorizer.ADULT }
        if (hdCount > 0) cats = listOf(Categorizer.HD_VIRTUAL) + cats
        return cats
    }

    private fun buildChips() {
        chipsRow.removeAllViews()
        // All chips are rebuilt from scratch; ALL always comes first, followed by categories().
        val names = listOf(ALL) + categories()
        for (cat in names) {
            val adult = cat == Categorizer.ADULT
            val chip = TextView(this).apply {
                text = when {
                    cat == ALL -> getString(R.string.category_all)
                    // A locked adult chip gets a padlock emoji after its name.
                    adult && !PinManager.unlocked -> "$cat \uD83D\uDD12"
                    else -> cat
                }
                // The selected chip swaps to the background colour on the selected drawable, which
                // inverts its look.
                setTextColor(ContextCompat.getColor(
                    this@MainActivity, if (cat == selectedCategory) R.color.bg else R.color.text_primary))
                textSize = 14f
                background = ContextCompat.getDrawable(this@MainActivity,
                    if (cat == selectedCategory) R.drawable.chip_bg_selected else R.drawable.chip_bg)
                setPadding(dp(18), dp(8), dp(18), dp(8))
                // Focusable so TV D-pad navigation can reach the chips.
                isFocusable = true
                isClickable = true
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(10) }
                setOnClickListener {
                    // PinManager.unlocked is read at click time, so the chip behaves correctly
                    // even if it was built before an unlock.
                    if (adult && !PinManager.unlocked) {
                        pendingCategory = cat; showPinOverlay()
                    } else {
                        selectCategory(cat)
                    }
                }
            }
            chipsRow.addView(chip)
        }
    }

    private fun selectCategory(cat: String) {
        selectedCategory = cat
        // Saved with apply(), so the write happens asynchronously.
        getSharedPreferences("tvplayer", MODE_PRIVATE)
            .edit().putString(KEY_SELECTED_CAT, cat).apply()
        buildChips()
        showChannels()
    }

    private fun visibleChannels(): List<Channel> = when {
        // The ALL view hides adult channels until the PIN has been entered.
        selectedCategory == ALL ->
            PlaylistRepository.channels.filter { PinManager.unlocked || it.category != Categorizer.ADULT }
        selectedCategory == Categorizer.HD_VIRTUAL ->
            PlaylistRepository.channels.filter { Categorizer.isHd(it.name) && it.category != Categorizer.ADULT }
        selectedCategory == Categorizer.ADULT && !PinManager.unlocked -> emptyList()
        else -> PlaylistRepository.channels.filter { it.category == selectedCategory }
    }

    private fun showChannels() {
        // Если выбранная категория исчезла или заблокирована — сброс на «Все».
        if (selectedCategory != ALL && (selectedCategory !in categories() ||
            (selectedCategory == Categorizer.ADULT && !PinManager.unlocked))) {
            selectedCategory = ALL
            buildChips()
        }
        val list = visibleChannels()
        // Only the ALL view gets header rows from ChannelAdapter.buildRows; filtered views are
        // flat lists of Row.Item.
        val rows: List<Row> = if (selectedCategory == ALL) ChannelAdapter.buildRows(list) else list.map { Row.Item(it) }
        // The clicked channel's number is saved as the last channel before the player opens, so
        // the next showChannels focuses it.
        val adapter = ChannelAdapter(rows, onClick = { ch ->
            PlaylistRepository.saveLastChannel(this, ch.number)
            startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_CHANNEL, ch.number))
        })
        // A new layout manager and adapter are created on every call, which resets the scroll
        // position.
        val lm = GridLayoutManager(this, SPAN)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A header row takes all SPAN columns so it sits on its own
            // line; every other row takes one of the five cells.
            override fun getSpanSize(pos: Int) = if (adapter.getItemViewType(pos) == ChannelAdapter.TYPE_HEADER) SPAN else 1
        }
        grid.layoutManager = lm
        grid.adapter = adapter
        grid.visibility = View.VISIBLE
        status.visibility = View.GONE

        val lastNum = PlaylistRepository.lastChannel(this)
        // A stored number above zero is looked up in the adapter; a negative target falls back to
        // the first channel row.
        val targetPos = if (lastNum > 0) adapter.channelPosition(lastNum) else -1
        // Posted so it runs after the grid has laid out the new adapter. The inner post waits for
        // the scrolled-to view holder to exist before requesting focus.
        grid.post {
            val pos = if (targetPos >= 0) targetPos else rows.indexOfFirst { it is Row.Item }
            if (pos >= 0) {
                grid.scrollToPosition(pos)
                grid.post { grid.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
            }
        }
    }

    private fun showStatus(text: String) {
        grid.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.text = text
        subtitle.text = ""
        // Moves focus to the settings button so a D-pad user can reach it when the grid is hidden.
        settingsBtn.requestFocus()
    }

    // ---- ПИН-код ----

    private fun showPinOverlay() {
        // Every opening starts with empty input and a hidden error; INVISIBLE keeps the error's
        // space in the layout.
        pinInput = ""
        pinError.visibility = View.INVISIBLE
        renderDots()
        pinOverlay.visibility = View.VISIBLE
        pinOverlay.requestFocus()
    }

    private fun hidePinOverlay() {
        pinOverlay.visibility = View.GONE
        pendingCategory = null
    }

    private fun renderDots() {
        val sb = StringBuilder()
        // Filled dots for typed digits and hollow ones for the rest, joined by two spaces. For
        // example, "12" renders as ●  ●  ○  ○.
        for (i in 0 until 4) {
            sb.append(if (i < pinInput.length) "\u25CF" else "\u25CB")
            sb.append(if (i < 3) "  " else "")
        }
        pinDots.text = sb.toString()
    }

    private fun onPinDigit(d: Int) {
        if (pinInput.length >= 4) return
        // The Int is appended as its decimal digit character.
        pinInput += d
        renderDots()
        if (pinInput.length == 4) {
            if (PinManager.tryUnlock(this, pinInput)) {
                // pendingCategory is captured first because hidePinOverlay clears it.
                val pending = pendingCategory
                hidePinOverlay()
                // Without a pending category, only the chips are rebuilt, which removes the
                // padlock.
                if (pending != null) selectCategory(pending) else buildChips()
            } else {
                pinError.visibility = View.VISIBLE
                // After a wrong PIN the overlay stays open with the error shown, and input
                // restarts from zero.
                pinInput = ""
                renderDots()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (pinOverlay.visibility == View.VISIBLE) {
            when (keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> onPinDigit(keyCode - KeyEvent.KEYCODE_0)
                // dropLast on an empty input returns an empty string, so DEL with nothing typed is
                // harmless.
                KeyEvent.KEYCODE_DEL -> { pinInput = pinInput.dropLast(1); renderDots() }
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> hidePinOverlay()
            }
            // Every key is consumed while the overlay is shown, so the D-pad cannot move focus to
            // the grid behind it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Converts dp to pixels with truncation; for example, 18 at density 2.0 gives 36.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Number of grid columns; header rows span all of them.
        private const val SPAN = 5
        private const val ALL = "__all__"
        private const val KEY_SELECTED_CAT = "selected_category"
    }
}

package ru.garbenor.tvplayer

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.garbenor.tvplayer.data.PinManager
import ru.garbenor.tvplayer.data.PlaylistRepository
import ru.garbenor.tvplayer.ui.MainActivity
import ru.garbenor.tvplayer.ui.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        seedLicence(ctx)
        PinManager.lock()
    }

    private fun launchLoaded(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<TextView>(R.id.subtitle).text.isNotEmpty() }
        return main
    }

    private fun MainActivity.chips() = findViewById<LinearLayout>(R.id.chipsRow).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
    private fun MainActivity.gridNames() = findViewById<RecyclerView>(R.id.channelGrid).let { grid ->
        val adapter = grid.adapter!!
        (0 until adapter.itemCount).map { pos ->
            adapter.createViewHolder(grid, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }
                .itemView.let { (it.findViewById<TextView>(R.id.channelName) ?: it as TextView).text.toString() }
        }
    }

    @Test
    fun showsChannelsByCategoryAndUnlocksAdultWithPin() {
        val server = serve(mapOf("/list" to (200 to PLAYLIST)))
        PlaylistRepository.saveSource(ctx, PlaylistRepository.SOURCE_URL, server.url("/list"))
        PlaylistRepository.saveLastChannel(ctx, 5)
        val main = try { launchLoaded() } finally { server.stop(0) }
        assertEquals(ctx.resources.getQuantityString(R.plurals.channel_count, 5, 5),
            main.findViewById<TextView>(R.id.subtitle).text.toString())
        assertEquals(listOf("Все", "HD", "Новости", "Кино", "Спорт", "Взрослые \uD83D\uDD12"), main.chips().map { it.text.toString() })
        assertEquals(listOf("Новости", "Вести 24", "РБК", "Кино", "Кинохит", "Спорт", "Матч ТВ HD"), main.gridNames())
        waitFor { main.window.decorView.findFocus()?.findViewById<TextView>(R.id.channelName)?.text == "РБК" }

        main.chips()[1].performClick()
        assertEquals(listOf("Матч ТВ HD"), main.gridNames())

        main.chips().last().performClick()
        val overlay = main.findViewById<View>(R.id.pinOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        main.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pinError).visibility)
        main.press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL)
        assertEquals("\u25CB  \u25CB  \u25CB  \u25CB", main.findViewById<TextView>(R.id.pinDots).text.toString())
        main.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, overlay.visibility)
        main.chips().last().performClick()
        main.press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(listOf("Playboy TV"), main.gridNames())

        // The saved URL no longer answers: the cached playlist still shows.
        assertEquals(listOf("Все", "HD", "Новости", "Кино", "Спорт", "Взрослые"), launchLoaded().chips().map { it.text.toString() })
    }

    @Test
    fun withoutSourceShowsHintAndOpensSettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ctx.getString(R.string.no_source_hint), main.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}

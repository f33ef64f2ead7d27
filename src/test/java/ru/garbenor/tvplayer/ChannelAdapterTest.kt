package ru.garbenor.tvplayer

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.garbenor.tvplayer.data.EpgRepository
import ru.garbenor.tvplayer.parser.M3uParser
import ru.garbenor.tvplayer.ui.ChannelAdapter
import ru.garbenor.tvplayer.ui.Row

@RunWith(RobolectricTestRunner::class)
class ChannelAdapterTest {
    @Test
    fun buildsRowsInCategoryOrderAndFindsChannels() {
        val rows = ChannelAdapter.buildRows(M3uParser.parse(PLAYLIST))
        assertEquals(listOf("Новости", "Вести 24", "РБК", "Кино", "Кинохит", "Спорт", "Матч ТВ HD", "Взрослые", "Playboy TV"),
            rows.map { if (it is Row.Header) it.title else (it as Row.Item).channel.name })
        val adapter = ChannelAdapter(rows) {}
        assertEquals(2, adapter.channelPosition(5))
        assertEquals(-1, adapter.channelPosition(42))
        assertEquals(0, adapter.getItemViewType(0))
    }

    @Test
    fun tileShowsCurrentProgrammeFromEpgCache() {
        val ctx = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis() / 1000
        File(ctx.filesDir, "epg_cache.json").writeText(
            """{"channels": {"news": [[${now - 600}, ${now + 600}, "Итоги дня"]]}}""")
        runBlocking { EpgRepository.load(ctx) }
        val list = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        val channels = M3uParser.parse(PLAYLIST)
        val adapter = ChannelAdapter(channels.map { Row.Item(it) }) {}
        val tile = adapter.createViewHolder(list, 1).also { adapter.bindViewHolder(it, 0) }.itemView
        val prog = tile.findViewById<TextView>(R.id.channelProg)
        assertEquals("Итоги дня" to View.VISIBLE, prog.text.toString() to prog.visibility)
        val other = adapter.createViewHolder(list, 1).also { adapter.bindViewHolder(it, 1) }.itemView
        assertEquals(View.GONE, other.findViewById<TextView>(R.id.channelProg).visibility)
    }
}

package ru.garbenor.tvplayer.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.util.concurrent.Executors
import ru.garbenor.tvplayer.R
import ru.garbenor.tvplayer.data.EpgRepository
import ru.garbenor.tvplayer.model.Channel
import ru.garbenor.tvplayer.parser.Categorizer

/** Плитки каналов с заголовками групп (сетка главного экрана и компактный список плеера). */
class ChannelAdapter(
    private val rows: List<Row>,
    private val compact: Boolean = false,
    private val onClick: (Channel) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position] is Row.Header) TYPE_HEADER else TYPE_CHANNEL

    /** Позиция канала с этим номером, -1 если его нет. */
    fun channelPosition(number: Int) = rows.indexOfFirst { it is Row.Item && it.channel.number == number }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when {
            viewType == TYPE_HEADER -> R.layout.item_group_header
            compact -> R.layout.item_channel_compact
            else -> R.layout.item_channel
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView
        when (val row = rows[position]) {
            is Row.Header -> v.findViewById<TextView>(R.id.groupTitle).text = row.title
            is Row.Item -> {
                val ch = row.channel
                v.findViewById<TextView>(R.id.channelNumber).text = ch.number.toString()
                v.findViewById<TextView>(R.id.channelName).text = ch.name
                val prog = v.findViewById<TextView>(R.id.channelProg)
                val now = EpgRepository.nowNext(ch.tvgId).first
                prog.text = now?.title
                prog.visibility = if (now != null) View.VISIBLE else View.GONE
                v.findViewById<ImageView>(R.id.channelLogo)?.let { loadLogo(it, ch.logo) }
                v.setOnClickListener { onClick(ch) }
            }
        }
    }

    /** Логотип грузится в фоне; до загрузки и без логотипа — заглушка. */
    private fun loadLogo(img: ImageView, url: String?) {
        img.tag = url
        img.setImageResource(R.drawable.logo_placeholder)
        if (url == null) return
        logos.get(url)?.let { img.setImageBitmap(it); return }
        loader.execute {
            val bmp = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null } ?: return@execute
            logos.put(url, bmp)
            img.post { if (img.tag == url) img.setImageBitmap(bmp) }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        private const val TYPE_CHANNEL = 1
        private val logos = LruCache<String, Bitmap>(200)
        private val loader = Executors.newFixedThreadPool(4)

        /** Заголовок на каждую категорию (в порядке Categorizer) и её каналы в порядке плейлиста. */
        fun buildRows(channels: List<Channel>): List<Row> {
            val byCategory = channels.groupBy { it.category }
            return Categorizer.sortCategories(byCategory.keys).flatMap { cat ->
                listOf(Row.Header(cat)) + byCategory.getValue(cat).map { Row.Item(it) }
            }
        }
    }
}

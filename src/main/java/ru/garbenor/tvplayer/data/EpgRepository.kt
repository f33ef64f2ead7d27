/*
 * Downloads a gzip-compressed JSON program guide, keeps it in memory as a map from channel id to
 * programs, and answers which program is on now and which is next. load tries each source in turn,
 * checks the text by parsing it, and only then saves it to a cache file; if every source fails it
 * parses that cache instead. parse swaps in a whole new map, so nowNext returns null pairs until a
 * load succeeds.
 */
package ru.garbenor.tvplayer.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/** Программа телепередач из сжатого EPG (по тегу tvg-id канала). */
object EpgRepository {
    data class Prog(val start: Long, val stop: Long, val title: String)

    // Источники EPG перебираются по порядку до первого успешного.
    private val URLS = listOf(
        "https://epg-source.example/dl/epg.json.gz",
        "https://tv.epg-source.example/dl/epg.json.gz",
    )
    private const val CACHE = "epg_cache.json"

    /**
     * Volatile so a map assigned on the IO thread is seen by nowNext on other threads; the map is
     * replaced, never changed in place.
     */
    @Volatile
    private var data: Map<String, List<Prog>> = emptyMap()

    val loaded: Boolean get() = data.isNotEmpty()

    /** Скачивает EPG (fallback — последний кэш). true, если данные есть. */
    suspend fun load(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        for (url in URLS) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 60_000
                if (conn.responseCode != 200) { conn.disconnect(); continue }
                val text = GZIPInputStream(conn.inputStream).bufferedReader().use { it.readText() }
                // A malformed download throws here, before the cache is overwritten, so the last
                // good cache survives; on success parse has already set data.
                parse(text)                                   // проверяем валидность
                File(ctx.filesDir, CACHE).writeText(text)
                return@withContext true
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
        try {
            val f = File(ctx.filesDir, CACHE)
            // A cache that parses to zero channels still yields false.
            if (f.exists()) { parse(f.readText()); return@withContext data.isNotEmpty() }
        } catch (_: Exception) { }
        false
    }

    private fun parse(text: String) {
        val channels = JSONObject(text).getJSONObject("channels")
        val m = HashMap<String, List<Prog>>(channels.length())
        val it = channels.keys()
        while (it.hasNext()) {
            val k = it.next()
            val arr = channels.getJSONArray(k)
            // Each entry is an array of start, stop and title.
            m[k] = List(arr.length()) { i ->
                val item = arr.getJSONArray(i)
                Prog(item.getLong(0), item.getLong(1), item.getString(2))
            }
        }
        data = m
    }

    /** Текущая и следующая программа по tvg-id канала. */
    fun nowNext(tvgId: String?): Pair<Prog?, Prog?> {
        if (tvgId == null) return null to null
        val list = data[tvgId] ?: return null to null
        val now = System.currentTimeMillis() / 1000
        var cur: Prog? = null
        var next: Prog? = null
        // The break assumes programs are sorted by start: with 100–200 and 200–300 and now 150,
        // the first becomes cur, the second next.
        for (p in list) {
            when {
                p.start <= now && now < p.stop -> cur = p
                p.start > now -> { next = p; break }
            }
        }
        return cur to next
    }
}

/*
 * Keeps the playlist source, the last channel number and a cached copy of the last good playlist,
 * and loads channels from an HTTP URL or a file or content URI on the IO dispatcher. Both load
 * paths fetch the text, parse it with M3uParser, reject an empty result, then set channels and
 * overwrite the cache file. load falls back to the cache on any exception, while loadFromSource
 * saves the source only after a successful parse. Settings are read from one private
 * SharedPreferences file on each call.
 */
package ru.garbenor.tvplayer.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garbenor.tvplayer.model.Channel
import ru.garbenor.tvplayer.parser.M3uParser

/**
 * Единая точка управления плейлистом:
 *  - источник (URL / локальный файл) в SharedPreferences
 *  - последний канал для возобновления
 *  - кэш последнего плейлиста в filesDir для офлайна
 *  - загрузка через HttpURLConnection (с редиректами) либо ContentResolver
 */
object PlaylistRepository {

    private const val PREFS = "tvplayer"
    private const val KEY_SOURCE_TYPE = "source_type"
    private const val KEY_SOURCE_VALUE = "source_value"
    private const val KEY_LAST_CHANNEL = "last_channel"
    private const val CACHE_FILE = "playlist_cache.m3u"

    const val SOURCE_URL = "url"
    const val SOURCE_FILE = "file"

    /** Текущий загруженный плейлист. */
    var channels: List<Channel> = emptyList()
        /**
         * Replaced only by this object's load methods; it stays empty until a load or cache read
         * succeeds.
         */
        private set

    fun sourceType(ctx: Context): String? =
        prefs(ctx).getString(KEY_SOURCE_TYPE, null)

    fun sourceValue(ctx: Context): String? =
        prefs(ctx).getString(KEY_SOURCE_VALUE, null)

    fun saveSource(ctx: Context, type: String, value: String) {
        prefs(ctx).edit()
            .putString(KEY_SOURCE_TYPE, type)
            .putString(KEY_SOURCE_VALUE, value)
            .apply()
    }

    /**
     * Returns -1 when no channel number has been saved yet.
     */
    fun lastChannel(ctx: Context): Int = prefs(ctx).getInt(KEY_LAST_CHANNEL, -1)

    fun saveLastChannel(ctx: Context, number: Int) {
        prefs(ctx).edit().putInt(KEY_LAST_CHANNEL, number).apply()
    }

    /**
     * Загрузить плейлист по сохранённому источнику. При ошибке — попытка
     * взять кэш, чтобы приложение работало офлайн.
     */
    suspend fun load(ctx: Context): Result<List<Channel>> = withContext(Dispatchers.IO) {
        // A missing type or value fails at once, without trying the cache.
        val type = sourceType(ctx) ?: return@withContext Result.failure(
            IllegalStateException("Источник не задан"),
        )
        val value = sourceValue(ctx) ?: return@withContext Result.failure(
            IllegalStateException("Источник не задан"),
        )

        try {
            val text = when (type) {
                SOURCE_URL -> fetchUrl(value)
                // Any other stored type throws inside the try, so it still ends in the cache
                // fallback.
                SOURCE_FILE -> readUri(ctx, value)
                else -> error("Неизвестный тип источника")
            }
            val parsed = M3uParser.parse(text)
            if (parsed.isEmpty()) error("В плейлисте не найдено ни одного канала")
            channels = parsed
            // Обновляем кэш только при успехе.
            cacheFile(ctx).writeText(text)
            Result.success(parsed)
        } catch (e: Exception) {
            // Фолбэк на кэш для офлайна.
            val cached = loadFromCache(ctx)
            if (cached != null) {
                channels = cached
                Result.success(cached)
            } else {
                Result.failure(e)
            }
        }
    }

    /** Загрузка по явно переданному источнику; при успехе источник сохраняется. */
    suspend fun loadFromSource(
        ctx: Context,
        type: String,
        value: String,
    ): Result<List<Channel>> = withContext(Dispatchers.IO) {
        try {
            val text = when (type) {
                SOURCE_URL -> fetchUrl(value)
                else -> readUri(ctx, value)
            }
            val parsed = M3uParser.parse(text)
            if (parsed.isEmpty()) error("В плейлисте не найдено ни одного канала")
            channels = parsed
            // Saved only after parsing succeeded, so a source that yields no channels leaves the
            // previous one stored.
            saveSource(ctx, type, value)
            cacheFile(ctx).writeText(text)
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun loadFromCache(ctx: Context): List<Channel>? {
        val f = cacheFile(ctx)
        // Returns null when the cache is missing, unreadable or has no channels; on success it
        // also sets channels.
        if (!f.exists()) return null
        return try {
            val parsed = M3uParser.parse(f.readText())
            if (parsed.isNotEmpty()) {
                channels = parsed
                parsed
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Ручная обработка редиректов по заголовку Location. До 5 переходов.
     */
    private fun fetchUrl(startUrl: String): String {
        var url = startUrl
        // At most five requests: each 3xx response with a Location header starts the next one.
        // HttpURLConnection follows same-protocol redirects itself, so this loop handles the ones
        // it returns, such as switching between http and https.
        repeat(5) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "TVPlayer/1.0")
            }
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // The whole body is read as UTF-8, whatever charset the server declares.
                    return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }
                in 300..399 -> {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    location ?: error("HTTP $code без Location")
                    url = location
                }
                else -> { conn.disconnect(); error("HTTP $code при загрузке плейлиста") }
            }
        }
        // Reached after five redirect responses in a row.
        error("Слишком много редиректов")
    }

    private fun readUri(ctx: Context, value: String): String {
        val uri = Uri.parse(value)
        // content URIs are opened through ContentResolver. A null stream becomes an error.
        return if (uri.scheme == "content") {
            ctx.contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                ?: error("Не удалось открыть файл")
        } else {
            // file URIs and plain paths are read directly; if the parsed Uri has no path, the raw
            // value is used.
            File(uri.path ?: value).readText()
        }
    }

    /**
     * A single file in app-private storage, overwritten after each successful load.
     */
    private fun cacheFile(ctx: Context) = File(ctx.filesDir, CACHE_FILE)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

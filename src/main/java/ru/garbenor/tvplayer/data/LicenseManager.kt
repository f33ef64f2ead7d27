/*
 * Decides whether the license is active by posting the device identifier to each address in API in
 * turn, and falls back to state saved in shared preferences when none answers. check and activate
 * both use post for the HTTP exchange. Both save results through cache, which also records when
 * the state was written. check reads that state back when offline. A server that replies ends the
 * loop, so later addresses are tried only after an exception.
 */
package ru.garbenor.tvplayer.data

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Проверка/активация лицензии по коду или device_id.
 * Основной сервер + запасной.
 * Если серверы недоступны, используется кэш с последней проверки (до 3 дней).
 */
object LicenseManager {
    internal val API = listOf(
        "https://license.example/api/tv",
        "https://tv.license.example/api/tv"
    )

    fun deviceId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "0000000000000000"

    /**
     * expires is a Unix time in seconds; 0 means no expiry and -1 appears when the reply or cache
     * lacked it. offline marks a result built from the cache, not from a server reply.
     */
    data class Status(val active: Boolean, val expires: Long, val offline: Boolean = false)

    suspend fun check(ctx: Context): Status = withContext(Dispatchers.IO) {
        for (api in API) {
            try {
                val j = post("$api/check",
                    JSONObject().put("device_id", deviceId(ctx)))
                val act = j.optBoolean("active", false)
                val exp = j.optLong("expires", -1L)
                // Every reply is cached, even an inactive one, so the offline age restarts at each
                // successful contact.
                cache(ctx, act, exp)
                return@withContext Status(act, exp, false)
            } catch (e: Exception) {
                // пробуем следующий сервер
            }
        }
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val act = p.getBoolean(KEY_ACTIVE, false)
        val exp = p.getLong(KEY_EXPIRES, -1L)
        val ts = p.getLong(KEY_CHECKED, 0L)
        /**
         * Cached state goes stale GRACE_MS after the last contact unless expires is 0, which skips
         * both the age and expiry tests; with nothing cached, active defaults to false.
         */
        val fresh = exp == 0L || System.currentTimeMillis() - ts < GRACE_MS
        /**
         * Seconds are scaled to milliseconds before comparing with the clock; the default -1
         * always fails here.
         */
        val stillValid = exp == 0L || exp * 1000 > System.currentTimeMillis()
        Status(act && fresh && stillValid, exp, true)
    }

    suspend fun activate(ctx: Context, code: String, deviceName: String): Result<Long> =
        withContext(Dispatchers.IO) {
            for (api in API) {
                try {
                    val j = post("$api/activate",
                        JSONObject()
                            .put("code", code)
                            .put("device_id", deviceId(ctx))
                            .put("device_name", deviceName))
                    // A reply with ok false returns its error at once without trying the next
                    // server; only exceptions fall through.
                    return@withContext if (j.optBoolean("ok")) {
                        // A missing expires is cached as 0, which check then treats as never
                        // expiring.
                        val exp = j.optLong("expires", 0L)
                        cache(ctx, true, exp)
                        Result.success(exp)
                    } else Result.failure(Exception(j.optString("error", "Ошибка активации")))
                } catch (e: Exception) {
                    // пробуем следующий сервер
                }
            }
            Result.failure(Exception("Сервер недоступен"))
        }

    private fun cache(ctx: Context, active: Boolean, expires: Long) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, active)
            .putLong(KEY_EXPIRES, expires)
            .putLong(KEY_CHECKED, System.currentTimeMillis())
            .apply()
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any non-200 status throws, so callers treat it like an unreachable server and move
            // on.
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private const val PREFS = "tvplayer"
    private const val KEY_ACTIVE = "lic_active"
    private const val KEY_EXPIRES = "lic_expires"
    private const val KEY_CHECKED = "lic_checked"
    /**
     * 3 × 24 × 3600 × 1000 = 259,200,000 ms.
     */
    private const val GRACE_MS = 3L * 24 * 3600 * 1000
}

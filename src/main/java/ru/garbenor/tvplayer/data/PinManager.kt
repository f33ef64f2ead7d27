/*
 * Keeps the PIN in the same preferences file as LicenseManager and tracks an in-memory unlocked
 * flag that only tryUnlock sets and lock clears.
 */
package ru.garbenor.tvplayer.data

import android.content.Context

/** PIN-код для раздела 18+. Хранится в SharedPreferences. По умолчанию 0000. */
object PinManager {
    private const val PREFS = "tvplayer"
    private const val KEY_PIN = "adult_pin"
    const val DEFAULT_PIN = "0000"

    /**
     * Not persisted, so every new process starts locked; volatile so a change on one thread is
     * seen on others.
     */
    @Volatile
    var unlocked = false
        private set

    fun pin(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PIN, DEFAULT_PIN)!!

    fun setPin(ctx: Context, pin: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PIN, pin).apply()
    }

    fun tryUnlock(ctx: Context, entered: String): Boolean {
        if (entered == pin(ctx)) { unlocked = true; return true }
        return false
    }

    fun lock() { unlocked = false }
}

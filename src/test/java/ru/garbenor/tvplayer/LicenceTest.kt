package ru.garbenor.tvplayer

import android.content.Context
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garbenor.tvplayer.data.LicenseManager
import ru.garbenor.tvplayer.ui.ActivationActivity
import ru.garbenor.tvplayer.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun startGateOpensActivationWithoutLicence() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.isFinishing }
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(ActivationActivity::class.java.name))
    }

    @Test
    fun startGateLetsCachedLifetimeLicenceIn() {
        seedLicence(ctx, expires = 0, checked = 0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > end }
        assertFalse(main.isFinishing)
    }

    @Test
    fun offlineCacheRules() {
        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        seedLicence(ctx, expires = now / 1000 + 3600, checked = now - 4 * day)
        assertFalse(runBlocking { LicenseManager.check(ctx) }.active)
        seedLicence(ctx, expires = now / 1000 - 60, checked = now)
        assertFalse(runBlocking { LicenseManager.check(ctx) }.active)
        seedLicence(ctx, expires = now / 1000 + 3600, checked = now - 2 * day)
        assertTrue(runBlocking { LicenseManager.check(ctx) }.let { it.active && it.offline })
    }

    @Test
    fun activationWithoutServerShowsUnreachable() {
        val act = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        assertTrue(act.findViewById<TextView>(R.id.deviceIdText).text.contains(LicenseManager.deviceId(act)))
        act.findViewById<TextView>(R.id.codeInput).text = "ABCD-1234"
        act.findViewById<Button>(R.id.activateButton).performClick()
        val status = act.findViewById<TextView>(R.id.activationStatus)
        waitFor { status.text.isNotEmpty() }
        assertEquals("Сервер недоступен", status.text.toString())
        assertFalse(act.isFinishing)
    }
}

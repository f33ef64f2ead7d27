/*
 * Checks Updater.download and Updater.install under Robolectric against a local server from serve.
 * The download must match the served body, report progress ending at 100 in more than one step,
 * and return null for a missing file; install must start a view activity through a content URI
 * that grants read permission.
 */
package ru.garbenor.tvplayer

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.garbenor.tvplayer.data.Updater

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun downloadsWithProgressAndInstallsThroughProvider() {
        // 200,000 bytes leaves room for several progress reports before the final 100.
        val apk = "A".repeat(200_000)
        val server = serve(mapOf("/app.apk" to (200 to apk)))
        try {
            val progress = mutableListOf<Int>()
            val file = runBlocking { Updater.download(ctx, Updater.Info(2, "1.1", server.url("/app.apk"))) { progress += it } }!!
            assertEquals(apk, file.readText())
            assertEquals(100, progress.last())
            assertTrue(progress.size > 1)
            // No route exists for /none.apk, so serve answers 404 with an empty body.
            assertNull(runBlocking { Updater.download(ctx, Updater.Info(2, "1.1", server.url("/none.apk"))) {} })

            Updater.install(ctx, file)
            // The started intent is read from the shadow of the context.
            val intent = shadowOf(ctx).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
            assertEquals("content" to "ru.garbenor.tvplayer.fileprovider", intent.data!!.scheme to intent.data!!.authority)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        } finally {
            server.stop(0)
        }
    }
}

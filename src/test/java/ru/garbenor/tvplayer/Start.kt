package ru.garbenor.tvplayer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start (README: mvn -B test -Pstart), not a test: Robolectric hosts the app as Android would.
 * It launches the launcher activity with the stand-in servers of stubs/ running, starts each activity
 * that is started, lets the screens settle and prints the activity in front with its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val ready = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
            check(System.currentTimeMillis() < ready) { "the stand-in of stubs/ does not answer" }
            Thread.sleep(200)
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), "ru.garbenor.tvplayer.ui.MainActivity")
        val stack = mutableListOf<ActivityController<out Activity>>()
        val pending = mutableListOf(launch)
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 3000) {
            pending.removeFirstOrNull()?.let { intent ->
                stack.lastOrNull()?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                stack += Robolectric.buildActivity(cls, intent).setup()
                quietSince = System.currentTimeMillis()
            }
            waitFor { true }
            for (c in stack.filter { it.get().isFinishing }) {
                val wasFront = c == stack.last()
                if (wasFront) c.pause().stop()
                c.destroy()
                stack.remove(c)
                if (wasFront) stack.lastOrNull()?.restart()?.resume()
                quietSince = System.currentTimeMillis()
            }
            // Robolectric hands the started intents back newest first.
            pending += generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().asReversed()
        }
        val front = stack.last().get()
        println("Экран: ${front.javaClass.simpleName}")
        printTexts(front.window.decorView)
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView) (v.text.takeIf { it.isNotEmpty() } ?: v.hint)?.let { println("  $it") }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}

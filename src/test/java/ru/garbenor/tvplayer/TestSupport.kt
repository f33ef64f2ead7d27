package ru.garbenor.tvplayer

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, 10 ms of the test clock at a time (ExoPlayer's thread waits on that clock),
 * until cond holds; coroutines on Dispatchers.IO finish on real threads.
 */
fun waitFor(cond: () -> Boolean) {
    // Deadline is wall-clock, not the test clock, because Dispatchers.IO work runs on real
    // threads; after 15 s the check fails with "timed out".
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The test's own licence cache (the form LicenseManager.check writes), so that screens open behind the gate. */
fun seedLicence(ctx: Context, expires: Long = 0, checked: Long = System.currentTimeMillis()) {
    // commit() writes synchronously, so the licence is stored before the test opens a screen.
    ctx.getSharedPreferences("tvplayer", Context.MODE_PRIVATE).edit()
        .putBoolean("lic_active", true).putLong("lic_expires", expires).putLong("lic_checked", checked).commit()
}

/** A local HTTP server: path to (status, body); a body starting with "->" is a redirect target path. */
fun serve(routes: Map<String, Pair<Int, String>>): HttpServer {
    // Port 0 lets the OS pick a free port; url() and redirects read it back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
        val (code, body) = routes[ex.requestURI.path] ?: (404 to "")
        if (body.startsWith("->")) {
            ex.responseHeaders.add("Location", "http://127.0.0.1:${server.address.port}${body.drop(2)}")
        }
        val bytes = body.toByteArray()
        // -1 means no body; passing 0 would switch HttpServer to chunked encoding.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

const val PLAYLIST = """#EXTM3U
#EXTINF:-1 tvg-id="news" group-title="Новости",Вести 24
http://127.0.0.1:9/1
#EXTINF:-1 group-title="Другие",Матч ТВ HD
http://127.0.0.1:9/2
#EXTINF:-1 group-title="Кино",Кинохит
http://127.0.0.1:9/3
#EXTINF:-1,Playboy TV
http://127.0.0.1:9/4
#EXTINF:-1 tvg-id="rbc",РБК
http://127.0.0.1:9/5
"""

fun android.app.Activity.press(vararg codes: Int) =
    codes.forEach { onKeyDown(it, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, it)) }

/*
 * Runs MainActivity's update check against a local HTTPS server whose handler serves the JSON held
 * in body. Each check() builds a fresh activity and, when asked, holds the reply until that
 * activity has finished. It then waits for one served response and for every thread still inside
 * checkUpdate, idles the main looper and returns the latest dialog. Uncaught exceptions from any
 * thread are collected and must stay empty. In these tests, version_code 3 or 4 with an https link
 * on the app host shows a dialog, and every other case tested shows none.
 */
package `in`.alvivia.live

import android.app.AlertDialog
import android.content.Context
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * checkUpdate() as written, against https://app.academy.example/live-app/version.json served from
 * this machine: the hosts file that pom.xml gives the JVM points the name at loopback, and the
 * server's certificate (update.p12) is the only one the client trusts. The JDK's TLS serves both ends
 * on x86 and Arm alike (Robolectric's Conscrypt is off).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateCheckTest {
    /**
     * Response body for the next request; it is set before the activity starts its check.
     */
    private var body = ""
    /**
     * Released once per response, so check() can wait for exactly one.
     */
    private val served = Semaphore(0)
    /**
     * The handler waits on this latch. Count 0 replies at once; count 1 holds the reply until
     * check() counts down after finish().
     */
    private var hold = CountDownLatch(0)
    private val crashes = mutableListOf<Throwable>()
    private lateinit var server: HttpsServer

    @Before
    fun serve() {
        // One PKCS12 store supplies both the server's key and the client's trust, and the JVM-wide
        // default HttpsURLConnection socket factory is swapped to use it.
        val store = KeyStore.getInstance("PKCS12").apply { java.io.File("src/test/resources/update.p12").inputStream().use { s -> load(s, "testpass".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "testpass".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/live-app/version.json") { ex ->
            hold.await()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            served.release()
        }
        server.start()
        // Records exceptions from background threads in crashes, where check() asserts on them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Starts MainActivity, waits for its update check and returns the dialog it showed, if any. With
     * finish, the activity finishes before the server answers.
     */
    private fun check(json: String, finish: Boolean = false): Pair<MainActivity, AlertDialog?> {
        body = json
        ShadowAlertDialog.reset()
        hold = CountDownLatch(if (finish) 1 else 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (finish) activity.finish()
        hold.countDown()
        assertTrue(served.tryAcquire(15, TimeUnit.SECONDS))
        // Joins each thread with checkUpdate on its stack, waiting up to 15 s each, so any dialog
        // has been posted before the looper is idled.
        Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { "checkUpdate" in it.methodName } }
            .forEach { it.join(15000) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Throwable>(), crashes)
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun version(code: Int, url: String = "https://app.academy.example/z.apk") =
        """{"version_code":$code,"version_name":"1.2.0","url":"$url","notes":"Naye features"}"""

    @Test
    fun newerVersionShowsTheDialogUntilPostponed() {
        // Title and message come from version_name and notes, and the positive button opens the
        // APK link as an outside activity.
        val (activity, dialog) = check(version(3))
        assertEquals("Naya update: Zircon Live 1.2.0", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.startsWith("Naye features\n\n"))
        click(dialog!!, AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://app.academy.example/z.apk", shadowOf(activity.application).nextStartedActivity.dataString)

        // The negative button stores the offered code 3 under "asked" in prefs "zl". The same code
        // is then skipped, while a newer code asks again.
        click(check(version(3)).second!!, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(3, activity.getSharedPreferences("zl", Context.MODE_PRIVATE).getInt("asked", 0))
        assertNull(check(version(3)).second)
        assertTrue(check(version(4)).second != null)
    }

    @Test
    fun anythingElseShowsNothing() {
        // A lower code, an http link, a foreign host and malformed JSON each show no dialog; the
        // JSON is the failure message.
        for (json in listOf(version(2), version(3, "http://app.academy.example/z.apk"),
            version(3, "https://evil.example/z.apk"), "{broken"))
            assertNull(json, check(json).second)
        // A reply that arrives after the activity finished shows no dialog.
        assertNull(check(version(3), finish = true).second)
    }
}

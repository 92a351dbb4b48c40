package `in`.alvivia.live

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric: App from the manifest, then MainActivity through
 * the activity controller, launched with -Dlink's https link when given. Prints what it did.
 * Run: mvn test -Dtest=Start [-Dlink=https://x.academy.example/live-room/42]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val intent = Intent(Intent.ACTION_VIEW, System.getProperty("link")?.let(Uri::parse))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL)
        println("notification channel: ${channel.id} \"${channel.name}\" importance ${channel.importance}")
        println("WebView loaded: " + shadowOf(activity.field<WebView>("web")).lastLoadedUrl)
    }
}

/** A private field of the app's own objects, for the tests. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Answers the activity that MainActivity last launched for a result, as Android would. */
fun MainActivity.answerLaunch(code: Int, data: Intent?) =
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, code, data)

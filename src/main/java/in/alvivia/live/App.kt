/*
 * Creates the low-importance notification channel at app start, before the screen-share
 * notification can be posted to it. The companion object holds that channel id and the fixed hosts
 * and URLs.
 */
package `in`.alvivia.live

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    // Notification channels exist only from API 26. Older versions post without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val ch = NotificationChannel(CHANNEL, "Screen share", NotificationManager.IMPORTANCE_LOW)
      ch.description = "Jab aapki screen class me dikh rahi ho"
      getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }
  }

  companion object {
    const val CHANNEL = "zircon_share"
    const val HOST_SUFFIX = "liveclass.example"
    const val HOME = "https://app.liveclass.example/live-classes"
    const val UPDATE = "https://app.liveclass.example/live-app/version.json"
  }
}

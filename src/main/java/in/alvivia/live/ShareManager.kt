/*
 * Keeps at most one screen-share room at a time. start() clears any earlier room and cancels an
 * earlier start still running, then, in a main-thread coroutine, creates a room, watches it for
 * disconnects, connects, and enables capture behind a foreground notification. Results reach
 * listener as "on", "off" or "error:…". stop() detaches the room at once and tears it down in a
 * coroutine.
 */
package `in`.alvivia.live

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Screen sharing yahan rehti hai.
//
// Notification token ka izhar nahi karti, sirf status ("share ho rahi hai"),
// isliye lock-screen par bhi koi raaz nahi khulta.
object ShareManager {

  private const val NOTIFICATION_ID = 7701
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope, so later start() calls still
   * run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  private var room: Room? = null
  var listener: ((String) -> Unit)? = null

  @Volatile
  var sharing = false
    private set

  private var watch: Job? = null
  private var starting: Job? = null

  fun start(ctx: Context, url: String, token: String, projection: Intent) {
    // Ek hi room - pehle waala hata do.
    stop(tell = false)
    starting?.cancel()
    starting = scope.launch {
      try {
        val r = LiveKit.create(ctx.applicationContext, RoomOptions(false, false))
        room = r

        // Agar room ka connection cut hua, to listener ko "off" batao.
        watch?.cancel()
        // The watcher is a child of this launch. Its identity check stops a stale room's
        // disconnect from clearing a newer room.
        watch = launch {
          r.events.events.collect { ev ->
            if (ev is RoomEvent.Disconnected && room === r) {
              room = null
              sharing = false
              runCatching { r.release() }
              listener?.invoke("off")
              watch?.cancel()
            }
          }
        }

        r.connect(url, token)

        // The callback fires when capture ends. stop(tell = true) then reports "off", but only if
        // sharing had already been set.
        val ok = r.localParticipant.setScreenShareEnabled(
          true,
          ScreenCaptureParams(projection, NOTIFICATION_ID, notification(ctx)) {
            // Screen capture band ho gayi - saaf kar do.
            stop(tell = true)
          }
        )
        if (!ok) throw IllegalStateException("screen share refused")

        sharing = true
        listener?.invoke("on")
      } catch (t: Throwable) {
        // A later start() has taken over; its stop() already tore this launch's room down.
        if (starting !== coroutineContext[Job]) return@launch
        // Nahi chala to connection ya capture utaar do.
        sharing = false
        runCatching {
          room?.disconnect()
          room?.release()
        }
        room = null
        // The message is cut to 120 characters, with the exception's simple class name used when
        // there is no message, e.g. "error:screen share refused".
        listener?.invoke("error:" + (t.message ?: t.javaClass.simpleName).take(120))
      }
    }
  }

  fun stop(tell: Boolean = true) {
    // Returns at once when no room is held, so repeated calls do nothing.
    val r = room ?: return
    room = null
    watch?.cancel(); watch = null
    // Read before it is cleared, so "off" is sent only for a session that reached "on".
    val wasOn = sharing
    sharing = false
    scope.launch {
      runCatching { r.localParticipant.setScreenShareEnabled(false) }
      runCatching {
        r.disconnect()
        r.release()
      }
      if (tell && wasOn) listener?.invoke("off")
    }
  }

  private fun notification(ctx: Context): Notification {
    val open = PendingIntent.getActivity(
      ctx, 1,
      Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // An ongoing notification on App's channel. Tapping it reopens MainActivity, reusing the
    // existing instance if it is already on top.
    return NotificationCompat.Builder(ctx, App.CHANNEL)
      .setSmallIcon(android.R.drawable.ic_menu_share)
      .setContentTitle("Aapki screen class me dikh rahi hai")
      .setContentText("Band karne ke liye Zircon Live kholkar “Screen” dabayein")
      .setContentIntent(open)
      .setOngoing(true)
      .build()
  }
}

/*
 * Tests the screen-share path: MainActivity's JavaScript bridge on top of ShareManager, with
 * LiveKit.create mocked to hand out prepared Room mocks one per call. Each room gets its own event
 * flow that the test can emit into, and its screen-share call captures the ScreenCaptureParams for
 * inspection. ShareManager is a singleton shared by all tests. start() therefore resets its
 * listener to record every status string in told, and clear() stops any share and removes the
 * mocks after each test. Status strings reach the listener only after posted work runs, so the
 * helpers idle the main looper before the assertions.
 */
package `in`.alvivia.live

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import io.livekit.android.LiveKit
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import io.mockk.coEvery
import io.mockk.coVerify
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkObject
import io.mockk.slot
import io.mockk.unmockkAll
import io.mockk.verify
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {
    private val url = "wss://live.academy.example"
    /**
     * 20 characters; the bridge test rejects a 19-character token.
     */
    private val token = "t".repeat(20)
    /**
     * Every status the listener received, in order, such as "on", "off" or "error:…".
     */
    private val told = mutableListOf<String>()
    private val params = slot<ScreenCaptureParams>()
    /**
     * One flow per room, with a buffer of one so tryEmit from the test does not fail while the
     * collector is busy.
     */
    private val events = mutableMapOf<Room, MutableSharedFlow<RoomEvent>>()

    /** A LiveKit room in place of the real one, whose WebRTC library is Android's. */
    private fun room(share: Boolean = true) = mockk<Room>(relaxed = true).also { r ->
        events[r] = MutableSharedFlow(extraBufferCapacity = 1)
        every { r.events.events } returns events.getValue(r)
        // share sets what setScreenShareEnabled reports, and capture keeps the params it was
        // given.
        coEvery { r.localParticipant.setScreenShareEnabled(true, capture(params)) } returns share
    }

    private fun rooms(vararg rooms: Room) {
        // returnsMany hands out the rooms in order and keeps repeating the last one once the list
        // is used up.
        mockkObject(LiveKit)
        every { LiveKit.create(any(), any(), any()) } returnsMany rooms.toList()
    }

    private fun start() {
        ShareManager.listener = { told += it }
        ShareManager.start(RuntimeEnvironment.getApplication(), url, token, Intent())
        ShadowLooper.idleMainLooper()
    }

    private fun stop() = ShareManager.stop().also { ShadowLooper.idleMainLooper() }

    /**
     * Stops any share left running, runs the posted work, then unmocks LiveKit, so the next test
     * meets a real LiveKit and an idle ShareManager.
     */
    @After
    fun clear() {
        ShareManager.stop(false)
        ShadowLooper.idleMainLooper()
        unmockkAll()
    }

    @Test
    fun bridgeServesOnlyOurPagesAndStartsTheShareAfterConsent() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = activity.field<WebView>("web")
        val bridge = shadowOf(web).getJavascriptInterface("ZirconApp") as MainActivity.Bridge
        fun page() = shadowOf(web).lastEvaluatedJavascript
        fun page(url: String) = shadowOf(web).webViewClient.onPageStarted(web, url, null)

        // On a foreign page, the bridge ignores startShare, reports an empty version and asks for
        // nothing.
        page("https://evil.example/")
        bridge.startShare(url, token)
        assertEquals("" to false, bridge.version() to bridge.isSharing())
        assertNull(shadowOf(activity).lastRequestedPermission)

        page("https://x.academy.example/live-room/42")
        assertEquals("1.1.0" to false, bridge.version() to bridge.isSharing())
        // A ws URL, a foreign server host and a 19-character token are each rejected: an error
        // goes back to the page, and neither a permission nor capture consent is requested.
        for ((u, t) in listOf("ws://live.academy.example" to token, "wss://evil.example" to token, url to "t".repeat(19))) {
            bridge.startShare(u, t)
            assertEquals("window.zrApp&&window.zrApp(\"error:bad server\")", page())
        }
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())

        bridge.startShare(url, token)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // A denied notification permission does not stop the flow; capture consent is still
        // launched and is answered below.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.answerLaunch(Activity.RESULT_CANCELED, null)
        assertEquals("window.zrApp&&window.zrApp(\"cancel\")", page())

        val room = room()
        rooms(room)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.startShare(url, token)
        activity.answerLaunch(Activity.RESULT_OK, Intent())
        // After consent, the queued room connects with the given URL and token, and the page is
        // told "on".
        ShadowLooper.idleMainLooper()
        coVerify { room.connect(url, token, any()) }
        assertEquals("window.zrApp&&window.zrApp(\"on\")", page())
        assertTrue(bridge.isSharing())

        // stopShare from a foreign page is ignored; only the app's own page can end the share.
        page("https://evil.example/")
        bridge.stopShare()
        assertTrue(ShareManager.sharing)
        page("https://x.academy.example/live-room/42")
        bridge.stopShare()
        ShadowLooper.idleMainLooper()
        assertEquals("window.zrApp&&window.zrApp(\"off\")", page())

        bridge.startShare(url, token)
        activity.answerLaunch(Activity.RESULT_OK, Intent())
        ShadowLooper.idleMainLooper()
        // Destroying the activity mid-share ends the share and clears the listener. The page's
        // last message stays "on", so nothing is pushed into the destroyed page.
        activity.finish()
        controller.destroy()
        ShadowLooper.idleMainLooper()
        assertEquals("window.zrApp&&window.zrApp(\"on\")", page())
        assertFalse(ShareManager.sharing)
        assertNull(ShareManager.listener)
    }

    @Test
    fun shareGoesOnBehindTheOngoingNotificationAndOffOnceWhenCaptureEnds() {
        rooms(room())
        start()
        assertEquals(listOf("on"), told)
        assertTrue(ShareManager.sharing)
        // The share runs behind notification id 7701 on the app channel, marked ongoing, and
        // tapping it opens MainActivity.
        val notification = params.captured.notification!!
        assertEquals(7701, params.captured.notificationId)
        assertEquals(App.CHANNEL, notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Ending the capture through onStop reports "off" once; the stop() that follows adds
        // nothing.
        params.captured.onStop!!.invoke()
        ShadowLooper.idleMainLooper()
        stop()
        assertEquals(listOf("on", "off"), told)
    }

    @Test
    fun failuresReportTheCutMessageAndReleaseTheRoom() {
        // LiveKit is not mocked here, and the start must end in exactly one error report.
        start()
        assertTrue(told.single().startsWith("error:"))
        told.clear()

        val refused = room(share = false)
        val broken = room().also { coEvery { it.connect(any(), any(), any()) } throws Exception("x".repeat(200)) }
        rooms(refused, broken)
        start()
        start()
        // A refused share reports its own message. A failed connect reports its exception message
        // cut to 120 characters, so the 200 x's shrink to 120. Both rooms are disconnected and
        // released.
        assertEquals(listOf("error:screen share refused", "error:" + "x".repeat(120)), told)
        for (r in listOf(refused, broken)) verify { r.disconnect(); r.release() }
        assertFalse(ShareManager.sharing)
    }

    @Test
    fun oneRoomAtATimeAndOnlyTheCurrentRoomsDisconnectCounts() {
        // This room's connect never returns, so stop() must cancel it without reporting anything.
        val pending = room().also { coEvery { it.connect(any(), any(), any()) } coAnswers { awaitCancellation() } }
        val closed = CompletableDeferred<Unit>()
        // This room's connect waits until disconnect fails it, so a superseded connect ends in an
        // exception that must stay silent.
        val closing = room().also {
            coEvery<Unit> { it.connect(any(), any(), any()) } coAnswers { closed.await() }
            every { it.disconnect() } answers { closed.completeExceptionally(Exception("closed")) }
        }
        val old = room()
        val new = room()
        rooms(pending, closing, old, new)
        start()
        stop()
        assertEquals(listOf<String>(), told)
        start()
        start()
        ShareManager.start(RuntimeEnvironment.getApplication(), url, token, Intent())
        start()
        // Each superseded room was released, and the one that had gone live was disconnected
        // first.
        verify { pending.release(); closing.release(); old.disconnect(); old.release() }
        assertEquals(listOf("on", "on"), told)
        // A disconnect from a room that is no longer current is ignored, and sharing continues.
        events.getValue(old).tryEmit(RoomEvent.Disconnected(old, null, DisconnectReason.UNKNOWN_REASON))
        ShadowLooper.idleMainLooper()
        assertTrue(ShareManager.sharing)
        // Only the current room's disconnect reports "off" and ends sharing; the stop() after it
        // reports nothing more.
        events.getValue(new).tryEmit(RoomEvent.Disconnected(new, null, DisconnectReason.UNKNOWN_REASON))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("on", "on", "off"), told)
        assertFalse(ShareManager.sharing)
        stop()
        assertEquals(3, told.size)
    }
}

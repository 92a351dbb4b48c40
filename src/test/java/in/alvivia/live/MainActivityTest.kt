/*
 * Exercises MainActivity under Robolectric by building it once per test instance. Its private
 * WebView is read through the field helper, and its WebViewClient and WebChromeClient are taken
 * from the WebView's shadow. Tests call those callbacks directly with mocked requests, permission
 * requests and chooser params. They then read the outcome back from shadows: the last loaded URL,
 * the next started activity, the latest toast and the last runtime permission request. Where the
 * activity waits on Android, such as a permission result or an activity result, the test delivers
 * that answer itself the way the system would. JUnit makes a new instance for each test, so no
 * test sees another's activity.
 */
package `in`.alvivia.live

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.mockk.every
import io.mockk.mockk
import io.mockk.verify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Fallback URL: what the WebView loads when the launch or new intent carries no acceptable
     * link.
     */
    private val home = "https://app.academy.example/live-classes"
    /**
     * setup() runs create, start and resume; the controller is kept so tests can later call
     * newIntent and recreate on this same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = activity.field<WebView>("web")
    /**
     * Read after setup, so these are the clients the activity installed while creating itself.
     */
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient

    /**
     * Builds a separate activity launched with ACTION_VIEW and the parsed link as data, where a
     * null link gives no data, and returns what its WebView loaded; the shared activity stays
     * untouched.
     */
    private fun start(link: String?) = shadowOf(
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)))
            .setup().get().field<WebView>("web")
    ).lastLoadedUrl

    /**
     * Only the URL and the main-frame flag are stubbed; mockk is not relaxed here, so any other
     * call on the request throws.
     */
    private fun req(url: String, main: Boolean = true) = mockk<WebResourceRequest> {
        every { getUrl() } returns Uri.parse(url)
        every { isForMainFrame } returns main
    }

    /**
     * Asserts the client claimed the navigation by returning true, then pops the next started
     * activity; it returns null when nothing was started, and each call consumes the intent it
     * returns.
     */
    private fun routed(url: String): Intent? {
        assertTrue(client.shouldOverrideUrlLoading(web, req(url)))
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The channel under App.CHANNEL must already exist once the activity is up, named "Screen
     * share" with low importance.
     */
    @Test
    fun appCreatesTheScreenShareChannel() {
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL)
        assertEquals("Screen share", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }

    @Test
    fun launchShowsTheWebViewUnderPullToRefreshWithAProgressLine() {
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        // getThemeResId is not public API, so it is called reflectively on ContextThemeWrapper.
        assertEquals(R.style.Theme_ZirconLive, android.view.ContextThemeWrapper::class.java.getMethod("getThemeResId").invoke(activity))
        assertTrue(web.parent is SwipeRefreshLayout)
        val bar = activity.field<ProgressBar>("bar")
        // 4 dp converted to pixels and truncated by toInt; at density 2.625 that is 10.5, giving
        // 10 px.
        assertEquals((4 * activity.resources.displayMetrics.density).toInt(), bar.layoutParams.height)
        assertEquals(View.GONE, bar.visibility)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowContentAccess)
            assertFalse(mediaPlaybackRequiresUserGesture || allowFileAccess)
            // The user agent keeps the WebView's own string and only gets the app token and
            // version appended.
            assertTrue(userAgentString.endsWith(" ZirconLive/1.1.0"))
        }
    }

    /**
     * Accepts the bare domain and its subdomains over https.
     */
    @Test
    fun startUrlTakesOnlyHttpsLinksToOurHosts() {
        assertEquals("https://x.academy.example/live-room/42", start("https://x.academy.example/live-room/42"))
        assertEquals("https://academy.example/a", start("https://academy.example/a"))
        // http, a foreign host, a look-alike host that only ends in the same letters, and
        // "https:/no-host", which parses with no host, all fall back to home; the rejected URL is
        // the assertion message, so a failure names it.
        for (other in listOf("https://evil.example/", "https://evilacademy.example/", "http://academy.example/", "https:/no-host"))
            assertEquals(other, home, start(other))
    }

    @Test
    fun linksToOurHostsStayAndEveryOtherGoesOutside() {
        // Returning false lets the WebView load the URL itself, and no outside activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://x.academy.example/a")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Plain http to the app's own host is handed out too, not loaded in place.
        for (url in listOf("http://academy.example/a", "https://evilacademy.example/"))
            assertEquals(Uri.parse(url), routed(url)!!.data)
        // An intent: URL is parsed into an Intent. The routed result must be BROWSABLE and must
        // have its component= target and its SEL selector removed, so the page cannot aim at a
        // specific app component.
        val intent = routed("intent://scan/#Intent;scheme=zxing;component=com.x/.Y;SEL;action=a.B;end")!!
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertNull(intent.selector)
        // With checkActivities(true), Robolectric throws when no activity resolves the intent; the
        // activity then starts nothing and shows a toast instead.
        shadowOf(activity.application).checkActivities(true)
        assertNull(routed("https://evil.example/"))
        assertEquals("Ye link nahi khul saka", ShadowToast.getTextOfLatestToast())
    }

    /**
     * On a live-room path, onPageStarted sets FLAG_KEEP_SCREEN_ON and makes canChildScrollUp
     * report true, which stops a pull from starting a refresh. Any other path clears both.
     */
    @Test
    fun liveRoomKeepsTheScreenOnAndBlocksPullToRefresh() {
        val swipe = activity.field<SwipeRefreshLayout>("swipe")
        fun screenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        client.onPageStarted(web, "https://x.academy.example/live-room/42", null)
        assertTrue(screenOn() && swipe.canChildScrollUp())
        client.onPageStarted(web, "https://x.academy.example/live-classes", null)
        assertFalse(screenOn() || swipe.canChildScrollUp())
        // The refresh listener sits in SwipeRefreshLayout's private mListener; firing it must
        // reload the WebView exactly once.
        swipe.field<SwipeRefreshLayout.OnRefreshListener>("mListener").onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun progressLineShowsOnlyWhileLoading() {
        val bar = activity.field<ProgressBar>("bar")
        // 0 and 100 hide the bar and 1 to 99 show it; the loop ends at 50, so the bar is still
        // visible when onPageFinished is called and must hide it.
        for ((p, shown) in listOf(0 to false, 1 to true, 99 to true, 100 to false, 50 to true)) {
            chrome.onProgressChanged(web, p)
            assertEquals("$p", shown, bar.visibility == View.VISIBLE)
        }
        client.onPageFinished(web, home)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun mainFrameErrorShowsTheOfflinePageWithRetry() {
        // A failed sub-resource, such as an image, loads no offline page.
        client.onReceivedError(web, req("https://academy.example/img.png", main = false), mockk(relaxed = true))
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        // A main-frame failure loads the offline page through loadDataWithBaseURL. The double
        // quote in the failed URL is gone from the retry href, so it cannot close the attribute
        // early.
        client.onReceivedError(web, req("https://academy.example/a?\"b"), mockk(relaxed = true))
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("href=\"https://academy.example/a?b\"") && page.contains("Internet nahi mila"))
    }

    /**
     * Relaxed mock, so the grant and deny calls are recorded; the request is handed to the chrome
     * client and returned for verify.
     */
    private fun ask(origin: String, vararg resources: String) = mockk<PermissionRequest>(relaxed = true).also {
        every { it.origin } returns Uri.parse(origin)
        every { it.resources } returns arrayOf(*resources)
        chrome.onPermissionRequest(it)
    }

    /**
     * Grants the listed permissions in the shadow application, then builds results in the same
     * order as the request and delivers them through onRequestPermissionsResult.
     */
    private fun answer(vararg granted: String) {
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*granted)
        val results = asked.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results.toIntArray())
    }

    @Test
    fun cameraAndMicAreGrantedOnlyAsAndroidGrantedThem() {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        // A request from a foreign origin is denied at once, without asking Android.
        val foreign = ask("https://evil.example", video)
        verify { foreign.deny() }
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Video maps to CAMERA and audio to RECORD_AUDIO, requested in that order.
        val both = ask("https://x.academy.example", video, audio)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Only the camera is allowed, so only the video resource is granted, and a toast points
        // the user to Settings.
        answer(Manifest.permission.CAMERA)
        verify { both.grant(arrayOf(video)) }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera / mic ki permission Settings"))

        val mic = ask("https://x.academy.example", audio)
        // With nothing allowed, the request is denied and never granted, not even with an empty
        // set.
        answer()
        verify(exactly = 0) { mic.grant(any()) }
        verify { mic.deny() }
    }

    /**
     * The callback appends each delivered value to got. The returned pair holds that list and
     * onShowFileChooser's own return value.
     */
    private fun choose(mode: Int = FileChooserParams.MODE_OPEN): Pair<MutableList<Array<Uri>?>, Boolean> {
        val got = mutableListOf<Array<Uri>?>()
        val params = mockk<FileChooserParams> {
            every { createIntent() } returns Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            every { getMode() } returns mode
        }
        return got to chrome.onShowFileChooser(web, ValueCallback { got += it }, params)
    }

    @Test
    fun fileInputGetsThePickedUris() {
        val (several, _) = choose(FileChooserParams.MODE_OPEN_MULTIPLE)
        // In multiple mode, the launched intent carries EXTRA_ALLOW_MULTIPLE.
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val a = Uri.parse("content://f/a"); val b = Uri.parse("content://f/b")
        // Several picks arrive as ClipData items and reach the page in item order.
        activity.answerLaunch(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        assertEquals(listOf(a, b), several.single()!!.toList())

        val (one, _) = choose()
        activity.answerLaunch(Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(a), one.single()!!.toList())

        // A cancelled pick delivers null, so the page's file input is released.
        val (cancelled, _) = choose()
        activity.answerLaunch(Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), cancelled)

        // Opening a second chooser while one is pending answers the earlier callback with null.
        val (earlier, _) = choose()
        choose()
        assertEquals(listOf<Array<Uri>?>(null), earlier)

        shadowOf(activity.application).checkActivities(true)
        // When no activity can take the intent, onShowFileChooser returns false.
        assertFalse(choose().second)
    }

    @Test
    fun downloadsGoToDownloadManagerWithThePageCookies() {
        // The cookie stored for the URL becomes the Cookie header, followed by the listener's user
        // agent. The file goes to the Downloads folder under its name from the URL, and a toast
        // names it.
        android.webkit.CookieManager.getInstance().setCookie("https://academy.example/f.pdf", "s=1")
        shadowOf(web).downloadListener.onDownloadStart("https://academy.example/f.pdf", "UA", "", "application/pdf", 1)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals(listOf("Cookie" to "s=1", "User-Agent" to "UA"), request.requestHeaders.map { it.first to it.second })
        assertTrue(request.destination.toString().endsWith("/Download/f.pdf"))
        assertEquals("⬇ Download shuru: f.pdf", ShadowToast.getTextOfLatestToast())

        // A non-http link is not queued; it goes out as an outside activity with that URI.
        shadowOf(web).downloadListener.onDownloadStart("ftp://academy.example/g.pdf", "UA", "", "application/pdf", 1)
        assertEquals(Uri.parse("ftp://academy.example/g.pdf"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        // With history, back calls goBack and the activity stays; with none, back finishes it.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newIntentLoadsOnlyOurHttpsLinks() {
        // A new intent to a foreign host is ignored, so the WebView keeps home.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")))
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.academy.example/b")))
        assertEquals("https://x.academy.example/b", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun recreateRestoresTheWebViewInsteadOfTheStartUrl() {
        // After recreate, the new activity's WebView shows the pushed history entry rather than
        // home.
        shadowOf(web).pushEntryToHistory("https://x.academy.example/b")
        controller.recreate()
        assertEquals("https://x.academy.example/b", shadowOf(controller.get().field<WebView>("web")).lastLoadedUrl)
    }
}

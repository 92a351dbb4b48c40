package `in`.alvivia.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.net.URL

import kotlin.concurrent.thread

/**
 * Zircon Live ka WebView shell: site ko WebView me kholta hai aur page ko ek chhota
 * "ZirconApp" bridge deta hai (version, screen-share shuru/band).
 */
class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var bar: ProgressBar
    private var fileCb: ValueCallback<Array<Uri>>? = null
    private var pendingPerm: PermissionRequest? = null

    // Webpage jis host ka laga hai wohi host — bridge se sirf isi ko allow karte hain.
    @Volatile private var pageHost: String = ""
    // Live room page khula hai — pull-to-refresh band aur screen on.
    @Volatile private var inRoom = false

    // Web ne jo share maanga wo data (server url + token) consent ke baad use hoga.
    private var shareArgs: Pair<String, String>? = null

    // ── Activity-result handlers (register property-time, warna crash ho jaata hai) ──
    private val askMedia = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val pr = pendingPerm ?: return@registerForActivityResult
        // Cleared first, so a stray later result finds nothing pending and returns early.
        pendingPerm = null
        // Sirf wohi resources grant karo jinki Android permission mil chuki hai; kuch na mile to deny.
        val allowed = pr.resources.filter {
            (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && granted(Manifest.permission.CAMERA)) ||
            (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && granted(Manifest.permission.RECORD_AUDIO))
        }
        // grant() is never called with an empty array; with no usable resource the request is
        // denied.
        if (allowed.isEmpty()) pr.deny() else pr.grant(allowed.toTypedArray())
        // Koi bhi permission mana hui to teacher ko Settings ka raasta batao.
        if (res.values.any { !it }) toast("Camera / mic ki permission Settings → Apps → Zircon Live me ON karein")
    }

    private val pickFiles = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val cb = fileCb ?: return@registerForActivityResult
        fileCb = null
        val d = r.data
        val uris = ArrayList<Uri>()
        if (r.resultCode == Activity.RESULT_OK && d != null) {
            val clip = d.clipData
            // Multiple selections come back in clipData; a single pick comes back only in data.
            if (clip != null) {
                for (i in 0 until clip.itemCount) uris += clip.getItemAt(i).uri
            } else {
                d.data?.let { uris += it }
            }
        }
        // Cancel or an empty pick is reported as null, not as an empty array.
        cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    // MediaProjection consent; mil gaya to ShareManager start, warna page ko "cancel".
    private val askProjection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val args = shareArgs
        // shareArgs is cleared before the result is checked, so one url and token pair is used for
        // at most one consent result.
        shareArgs = null
        val data = r.data
        if (r.resultCode != Activity.RESULT_OK || data == null || args == null) {
            tellPage("cancel"); return@registerForActivityResult
        }
        ShareManager.start(this, args.first, args.second, data)
        // ab ShareManager ka listener hi page ko batayega
    }

    /**
     * The grant result is ignored on purpose: screen share continues even if notifications were
     * refused.
     */
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { launchProjection() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // ─── WebView screen ke upar — dark brand rang, ek bhi close/URL jhalak nahi ───
        web = WebView(this).apply { setBackgroundColor(Color.parseColor("#142D35")) }

        // Pull-to-refresh sirf tab jab page top pe ho aur live room me na ho.
        swipe = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(Color.parseColor("#142D35"))
            setProgressBackgroundColorSchemeColor(Color.parseColor("#F6E6C3"))
            addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setOnRefreshListener { web.reload() }
            // Returning true tells SwipeRefreshLayout the child can still scroll up, so the pull
            // never triggers a reload.
            setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 || inRoom }
        }
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progressTintList = ColorStateList.valueOf(Color.parseColor("#D9B56A"))
            visibility = View.GONE
        }
        val container = FrameLayout(this).apply {
            addView(swipe, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // patli 4dp progress line — top edge pe
            addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (4 * resources.displayMetrics.density).toInt(), Gravity.TOP))
        }
        setContentView(container)

        // ─── WebView ki roz-marra zarooriyat (sab zaroori, kuch bhi faltu nahi) ───
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true                      // localStorage — login session
            mediaPlaybackRequiresUserGesture = false      // remote audio bina tap ke bajne do
            allowFileAccess = false; allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The app version is appended to the WebView's default agent rather than replacing it.
            userAgentString = "$userAgentString ZirconLive/${BuildConfigLite.VERSION}"
            setSupportMultipleWindows(false)
        }
        // Page ke liye chhota bridge; calls sirf apne host se allowed hain (Bridge.allowed).
        web.addJavascriptInterface(Bridge(), "ZirconApp")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Only https links to our hosts stay in the WebView; http, other hosts and custom
                // schemes all go to openOutside.
                if (u.scheme == "https" && ours(u.host)) return false  // hamare liye WebView me hi
                openOutside(u)                                       // baaki sab → bahar (safe)
                return true
            }
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                // A null url gives an empty host, which ours() rejects, so the bridge is off until
                // a known page starts.
                pageHost = Uri.parse(url ?: "").host ?: ""
                // Matches "/live-room/" anywhere in the url, query string included.
                inRoom = url?.contains("/live-room/") == true
                keepAwake(inRoom)                            // class me screen kabhi off na ho
            }
            override fun onPageFinished(v: WebView, url: String?) { swipe.isRefreshing = false; bar.visibility = View.GONE }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame failures swap in the offline page; failed images or scripts
                // leave the page as it is.
                if (req.isForMainFrame) v.loadDataWithBaseURL(null, offlineHtml(req.url.toString()), "text/html", "utf-8", null)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // The bar shows only for progress 1..99; 0 and 100 hide it.
            override fun onProgressChanged(v: WebView, p: Int) { bar.progress = p; bar.visibility = if (p in 1..99) View.VISIBLE else View.GONE }

            // Runs on the UI thread because pendingPerm and the askMedia launcher are UI-side
            // state.
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                // Sirf apne page ko hi camera/mic do.
                if (!ours(request.origin.host)) { request.deny(); return@runOnUiThread }
                val need = ArrayList<String>()
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) need += Manifest.permission.CAMERA
                if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) need += Manifest.permission.RECORD_AUDIO
                pendingPerm = request
                askMedia.launch(need.toTypedArray())   // system OS dialog
            }

            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // Any earlier chooser callback is answered with null before the new one is kept;
                // an unanswered callback leaves the page's file input waiting.
                fileCb?.onReceiveValue(null); fileCb = cb
                // Returning true means cb is ours to answer. If no picker app exists, fileCb is
                // dropped and false hands cb back to the WebView.
                return try {
                    val i = p.createIntent()
                    if (p.mode == FileChooserParams.MODE_OPEN_MULTIPLE) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    pickFiles.launch(i); true
                } catch (e: ActivityNotFoundException) { fileCb = null; false }
            }
        }

        // Downloads — page ke apne cookies ke saath
        web.setDownloadListener { url, ua, cd, mime, _ ->
            runCatching {
                val name = URLUtil.guessFileName(url, cd, mime)
                // DownloadManager does not use the WebView cookie store, so the page's cookies and
                // user agent are copied in; a missing cookie sends an empty header.
                val req = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    .addRequestHeader("User-Agent", ua)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                // On any failure while building or enqueueing, the url is handed to openOutside
                // instead.
                toast("⬇ Download shuru: $name")
            }.onFailure { openOutside(Uri.parse(url)) }
        }

        // Share manager ki state page ko bhejo (listener ke zariye)
        ShareManager.listener = { state -> tellPage(state) }

        // Back → pehle page ka history, phir app band.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling this callback before re-dispatching lets the default back handling
                // finish the activity.
                if (web.canGoBack()) web.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        // A restored WebView keeps its history and page, so startUrl is used only on a fresh
        // start.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(startUrl(intent))

        checkUpdate()   // background me — kabhi blank/splash se page ko nahi rokta
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent reloads the WebView only for https links to our hosts; anything else is
        // ignored.
        intent.data?.takeIf { it.scheme == "https" && ours(it.host) }?.let { web.loadUrl(it.toString()) }
    }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    override fun onDestroy() {
        // App band ho rahi ho to screen-share bhi band karo.
        if (isFinishing) ShareManager.stop(false)
        // Cleared so ShareManager no longer calls tellPage on a destroyed WebView.
        ShareManager.listener = null
        web.destroy(); super.onDestroy()
    }

    /* ── Silent update check — block kabhi nahi karta ─────────────────── */
    private fun checkUpdate() {
        thread {
            try {
                val c = URL("https://app.academy.example/live-app/version.json").openConnection()
                // Each timeout is 6000 ms, so connect plus read waits at most about 12 s.
                c.connectTimeout = 6000; c.readTimeout = 6000
                val j = org.json.JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                val code = j.optInt("version_code"); val u = j.optString("url")
                val name = j.optString("version_name"); val notes = j.optString("notes")
                val sp = getSharedPreferences("zl", MODE_PRIVATE)
                // sirf apne host ka https update lo, aur "Baad me" ke baad us version par dobara mat pucho
                if (code > BuildConfigLite.CODE && u.startsWith("https://") && ours(Uri.parse(u).host) &&
                    sp.getInt("asked", 0) != code) runOnUiThread {
                    // The network reply can arrive after the activity has begun finishing; a
                    // dialog is not shown then.
                    if (isFinishing) return@runOnUiThread
                    AlertDialog.Builder(this)
                        .setTitle("Naya update: Zircon Live $name")
                        .setMessage((if (notes.isNullOrBlank()) "" else "$notes\n\n") + "Download karke install karein. Aapka login bana rahega.")
                        .setPositiveButton("Update karein") { _, _ -> openOutside(Uri.parse(u)) }
                        .setNegativeButton("Baad me") { _, _ -> sp.edit().putInt("asked", code).apply() }
                        .show()
                }
            } catch (_: Throwable) { /* no internet / json kharaab → chup chap aage badho */ }
        }
    }

    /* ── Apne host ka https link aaye to wahi kholo, warna live-classes ─────────────── */
    private fun startUrl(i: Intent?): String {
        val u = i?.data
        return if (u != null && u.scheme == "https" && ours(u.host)) u.toString()
               else "https://app.academy.example/live-classes"
    }

    /**
     * The host must equal academy.example or end in ".academy.example"; the leading dot makes
     * "x.academy.example" pass and "evilacademy.example" fail. A null host is always rejected.
     */
    private fun ours(host: String?) = host != null && (host == "academy.example" || host.endsWith(".academy.example"))
    private fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun openOutside(u: Uri) = runCatching {
        // For intent: links, component and selector are cleared and BROWSABLE is added, so the
        // intent resolves only implicitly, to activities that accept browsable links.
        val i = if (u.scheme == "intent") Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
        } else Intent(Intent.ACTION_VIEW, u)
        startActivity(i)
    }.onFailure { toast("Ye link nahi khul saka") }

    private fun keepAwake(on: Boolean) = runOnUiThread {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /* ── Bridge: webpage se baat (page me script na ho to bhi app normal chalega) ── */
    inner class Bridge {
        /**
         * allowed is re-evaluated on every call from pageHost, which onPageStarted rewrites on
         * each load, so once the page leaves academy.example the bridge returns "" and false and
         * ignores start and stop.
         */
        private val allowed get() = ours(pageHost)           // bahar ka koi script is tak pahunch na jaye
        @JavascriptInterface fun version() = if (allowed) BuildConfigLite.VERSION else ""
        @JavascriptInterface fun isSharing() = allowed && ShareManager.sharing
        @JavascriptInterface fun startShare(url: String, token: String) {
            if (!allowed) return
            // sirf apne host ka wss relay, aur token kam se kam 20 characters ka
            val u = Uri.parse(url)
            if (u.scheme != "wss" || !ours(u.host) || token.length < 20) { tellPage("error:bad server"); return }
            // JavascriptInterface methods run on a WebView background thread, so shareArgs and the
            // launchers are only touched inside runOnUiThread.
            runOnUiThread {
                shareArgs = url to token
                // On API 33+ the notification permission is asked first; askNotify then launches
                // the projection whatever the answer was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS))
                    askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)   // pehle notification → phir projection
                else launchProjection()
            }
        }
        @JavascriptInterface fun stopShare() { if (allowed) ShareManager.stop(true) }
    }

    private fun launchProjection() {
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // If the consent screen can't be launched, shareArgs is cleared and the page gets "error:"
        // plus the message.
        runCatching { askProjection.launch(mgr.createScreenCaptureIntent()) }
            .onFailure { shareArgs = null; tellPage("error:${it.message ?: "projection"}") }
    }

    /** Webpage ko state event bhejo (window.zrApp, agar page ne define kiya ho). */
    private fun tellPage(state: String) = runOnUiThread {
        // JSONObject.quote produces a quoted, escaped JS string, e.g. a"b becomes "a\"b". Nothing
        // runs unless the page defined window.zrApp.
        web.evaluateJavascript("window.zrApp&&window.zrApp(${org.json.JSONObject.quote(state)})", null)
    }

    /* ── No-internet: Android error ke bajaaye hamara apna theming wala panna ── */
    private fun offlineHtml(url: String) = """
        <html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
        <body style="margin:0;font-family:sans-serif;background:#142D35;color:#F6E6C3;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center">
        <div style="padding:24px"><div style="font-size:42px">📶</div><h2 style="margin:10px 0">Internet nahi mila</h2>
        <p style="color:#cfe0da">Connection check karke dobara koshish karein.</p>
        <a href="${url.replace("\"", "")}" style="display:inline-block;margin-top:14px;padding:12px 22px;border-radius:12px;background:#F6E6C3;color:#142D35;font-weight:bold;text-decoration:none">↻ Dobara kholein</a></div></body></html>
    """.trimIndent()
}

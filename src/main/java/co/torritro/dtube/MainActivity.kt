package co.torritro.dtube

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONException
import org.json.JSONObject

/**
 * The shell: a WebView pointed at the D.TUBE instance, plus native support
 * for notifications and fullscreen video.
 *
 * Everything stays scoped to the instance host. Other links are handed to
 * whatever app owns them instead of opening inside this one.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    private lateinit var loading: View
    private lateinit var errorView: View
    private lateinit var fullscreenContainer: FrameLayout

    /**
     * Set by every main-frame bridge message, so replies go to the page that spoke last. It is
     * null until the page has posted once, and reportNotificationState sends nothing before that.
     */
    private var replyProxy: JavaScriptReplyProxy? = null
    /**
     * Set by a main-frame error and reset when the next page starts, so onPageFinished, which also
     * runs after a failed load, leaves the error screen up.
     */
    private var mainFrameFailed = false
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = Prefs(this)
        web = findViewById(R.id.web)
        loading = findViewById(R.id.loading)
        errorView = findViewById(R.id.error)
        fullscreenContainer = findViewById(R.id.fullscreen)

        findViewById<View>(R.id.retry).setOnClickListener { retry() }

        configureWebView()
        onBackPressedDispatcher.addCallback(this, backHandler)

        when {
            // restoreState returns null when the bundle holds no WebView state; the deep-link
            // path, or the root, is then loaded as on a fresh start.
            savedInstanceState != null && web.restoreState(savedInstanceState) != null -> Unit
            else -> web.loadUrl(
                NavigationPolicy.resolvePath(intent?.getStringExtra(Notifier.EXTRA_PATH), "https://dtube.example"),
            )
        }
    }

    /**
     * A new Intent carrying a path (for instance a notification tap) while
     * the activity is running loads that path in the existing WebView.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of getIntent see this intent rather than the one that first started the
        // activity.
        setIntent(intent)

        // An intent without a path leaves the current page as it is.
        val path = intent.getStringExtra(Notifier.EXTRA_PATH) ?: return

        // Leave fullscreen first so the player view does not stay over the new page.
        exitFullscreen()
        web.loadUrl(NavigationPolicy.resolvePath(path, "https://dtube.example"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    // The permission may have changed in the system settings while we were away.
    override fun onResume() {
        super.onResume()
        web.onResume()
        reportNotificationState()
    }

    override fun onPause() {
        web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Release the fullscreen view and its callback while the WebView still exists.
        exitFullscreen()
        (web.parent as? FrameLayout)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    private fun configureWebView() {
        web.setBackgroundColor(getColor(R.color.background))

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // D.TUBE autoplays; a WebView that refuses is a silent player.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            setGeolocationEnabled(false)
        }

        web.webViewClient = PageClient()
        web.webChromeClient = ChromeClient()

        // The bridge only listens to the instance origin, and only to its main frame.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                web,
                BRIDGE_NAME,
                setOf("https://dtube.example"),
            ) { _, message, _, isMainFrame, replyProxy ->
                if (!isMainFrame) return@addWebMessageListener

                this.replyProxy = replyProxy
                handleBridgeMessage(message.data)
            }
        }
    }

    // ---------------------------------------------------------------- Bridge

    private fun handleBridgeMessage(raw: String?) {
        val message = try {
            // A null or malformed payload is dropped silently; unknown types fall through the when
            // below.
            JSONObject(raw ?: return)
        } catch (_: JSONException) {
            return
        }

        when (message.optString("type")) {
            "credentials" -> {
                val deviceId = message.optString("deviceId")
                val token = message.optString("token")

                // optString returns an empty string for a missing key, which fails the
                // 16-character minimum. A check runs only when saveCredentials reports true.
                if (CREDENTIAL.matches(deviceId) && CREDENTIAL.matches(token) &&
                    prefs.saveCredentials(deviceId, token)
                ) {
                    NotificationWorker.checkNow(this)
                }
            }

            "notifications:status" -> reportNotificationState()

            "notifications:enable" -> requestNotifications()

            "notifications:settings" -> openNotificationSettings()
        }
    }

    /**
     * Held in memory only, so it is false again whenever the activity is recreated.
     */
    private var askedForPermission = false

    private fun requestNotifications() {
        if (Notifier.canNotify(this)) {
            reportNotificationState()
            return
        }

        // Below API 33 there is no runtime notification permission to ask for, so only the
        // settings screen can change it.
        val needsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (
            // Never asked, or asked and not refused: the dialog can appear.
            !askedForPermission ||
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            )

        if (needsAsk) {
            askedForPermission = true
            permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // The dialog will not appear again: send people to the system switch.
            openNotificationSettings()
        }
    }

    private fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No activity can show these settings.
        }
    }

    /**
     * Registered in a property initializer because launchers must be registered before the
     * activity reaches STARTED.
     */
    private val permissionRequest: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        reportNotificationState()
        if (granted) NotificationWorker.checkNow(this)
    }

    /** The page cannot read the runtime permission any other way. */
    private fun reportNotificationState() {
        val proxy = replyProxy ?: return
        val message = JSONObject()
            .put("type", "notifications")
            .put("enabled", Notifier.canNotify(this))

        try {
            proxy.postMessage(message.toString())
        } catch (_: Exception) {
            // The page went away under us.
        }
    }

    // --------------------------------------------------------------- Loading

    private fun retry() {
        errorView.visibility = View.GONE
        loading.visibility = View.VISIBLE

        // url is null before anything has loaded; only an instance page is reloaded, anything else
        // restarts at the root.
        val current = web.url
        if (current != null && NavigationPolicy.isInternal(current, "https://dtube.example")) {
            web.reload()
        } else {
            web.loadUrl("https://dtube.example/")
        }
    }

    /**
     * Left the instance: hand the link to whatever app registered for it
     * rather than keeping the user inside a browser that has no address bar.
     */
    private fun openOutside(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)

        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
        }
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframes are the page's business.
            if (!request.isForMainFrame) return false

            val url = request.url
            if (NavigationPolicy.isInternal(url.toString(), "https://dtube.example")) return false

            // Web links open outside; other schemes are dropped.
            if (url.scheme == "https" || url.scheme == "http") openOutside(url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            mainFrameFailed = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            loading.visibility = View.GONE
            if (!mainFrameFailed) errorView.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // A failed image or script leaves the page up; only main-frame failures show the error
            // screen.
            if (!request.isForMainFrame) return
            mainFrameFailed = true
            loading.visibility = View.GONE
            errorView.visibility = View.VISIBLE
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Never replace a full-screen player already in progress: doing
            // so orphans its view and callback, so neither can ever be
            // released. Tell the site we declined instead.
            if (fullscreenView != null) {
                callback.onCustomViewHidden()
                return
            }

            fullscreenView = view
            fullscreenCallback = callback
            fullscreenContainer.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            fullscreenContainer.isVisible = true

            // Kept on for the whole fullscreen session and cleared again in onHideCustomView.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            WindowCompat.getInsetsController(window, fullscreenContainer).apply {
                // A swipe shows the bars briefly without leaving fullscreen.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }

        override fun onHideCustomView() {
            // Not in fullscreen: a second hide, from the page or from exitFullscreen, does
            // nothing.
            val view = fullscreenView ?: return

            fullscreenContainer.removeView(view)
            fullscreenContainer.isVisible = false
            fullscreenView = null
            fullscreenCallback?.onCustomViewHidden()
            fullscreenCallback = null

            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(window, fullscreenContainer)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun exitFullscreen() {
        if (fullscreenView != null) {
            // Goes through the chrome client so the page is told the player left fullscreen.
            web.webChromeClient?.onHideCustomView()
        }
    }

    private val backHandler = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                // Fullscreen is left first; on the error screen back closes the app instead of
                // walking history.
                fullscreenView != null -> exitFullscreen()
                errorView.isVisible -> finish()
                web.canGoBack() -> web.goBack()
                else -> finish()
            }
        }
    }

    private companion object {
        /** Name of the JavaScript object the page posts bridge messages to. */
        const val BRIDGE_NAME = "DTubeNative"

        /**
         * 16 to 128 letters, digits, '_' or '-'. "abc" fails on length; a 20-character value with
         * a space fails on the character set.
         */
        val CREDENTIAL = Regex("^[A-Za-z0-9_-]{16,128}$")
    }
}

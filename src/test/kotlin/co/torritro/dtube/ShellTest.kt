/*
 * Launches MainActivity under Robolectric with an optional EXTRA_PATH, then drives the clients and
 * views it installed. The WebViewClient gets hand-made requests and a host-lookup error, and the
 * WebChromeClient gets custom views. Back presses go through the OnBackPressedDispatcher. Results
 * are read from the WebView shadow (last loaded URL, reload and goBack counts), from view
 * visibility, window flags, started activities and toasts.
 */
package co.torritro.dtube

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The shell's jobs through MainActivity as launched: start, deep links, links, load error, fullscreen. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null path still puts the extra, with a null value, and the shell treats it like no path.
     */
    private fun launch(path: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(Notifier.EXTRA_PATH, path)).setup()

    private fun web(controller: ActivityController<MainActivity>) = controller.get().findViewById<WebView>(R.id.web)

    private fun loaded(controller: ActivityController<MainActivity>) = shadowOf(web(controller)).lastLoadedUrl

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun start() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels
        // A plain start creates both notification channels, enqueues the periodic unique work and
        // loads the instance root.
        assertEquals(setOf("live", "new_videos"), channels.map { it.id }.toSet())
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dtube-notifications").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic.map { it.state })
        assertEquals("https://dtube.example/", loaded(launch()))
    }

    @Test
    fun deepLinks() {
        assertEquals("https://dtube.example/watch/abc", loaded(launch("/watch/abc")))
        // A protocol-relative path, a backslash, a path without a leading slash, and no path all
        // fall back to the root. The bad value serves as the assertion message.
        for (unsafe in listOf("//other.host/x", "/watch\\x", "watch/abc", null)) {
            assertEquals(unsafe, "https://dtube.example/", loaded(launch(unsafe)))
        }

        val shell = launch()
        shell.newIntent(Intent(app, MainActivity::class.java).putExtra(Notifier.EXTRA_PATH, "/watch/new"))
        assertEquals("https://dtube.example/watch/new", loaded(shell))
        // A new intent with no path leaves the current page loaded.
        shell.newIntent(Intent(app, MainActivity::class.java))
        assertEquals("https://dtube.example/watch/new", loaded(shell))
    }

    @Test
    fun links() {
        val shell = launch()
        val client = shadowOf(web(shell)).webViewClient
        fun open(url: String, mainFrame: Boolean = true) = client.shouldOverrideUrlLoading(web(shell), request(url, mainFrame))

        // false lets the WebView load an instance URL itself. An outside https URL returns true
        // and is handed to another app with ACTION_VIEW.
        assertFalse(open("https://dtube.example/watch/abc"))
        assertTrue(open("https://elsewhere.example/page"))
        val handedOn = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOn.action)
        assertEquals("https://elsewhere.example/page", handedOn.dataString)

        // An intent: URL is swallowed, and an outside URL in a subframe is left to the WebView;
        // neither starts an activity.
        assertTrue(open("intent://scan#Intent;end"))
        assertFalse(open("https://ads.example/frame", mainFrame = false))
        assertNull(shadowOf(app).nextStartedActivity)

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves, so the shell has to show its fallback toast.
        shadowOf(app).checkActivities(true)
        assertTrue(open("http://elsewhere.example/"))
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadErrorAndRetry() {
        val shell = launch()
        val activity = shell.get()
        val client = shadowOf(web(shell)).webViewClient
        val error = activity.findViewById<View>(R.id.error)
        val loading = activity.findViewById<View>(R.id.loading)

        client.onReceivedError(web(shell), request("https://cdn.example/thumb.png", false), offline)
        assertEquals(View.GONE, error.visibility)
        // Only the main-frame error counts. Once the page finishes, the error view shows and the
        // loading view hides.
        client.onReceivedError(web(shell), request("https://dtube.example/", true), offline)
        client.onPageFinished(web(shell), "https://dtube.example/")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, loading.visibility)

        // Retry on an instance page reloads in place and swaps the error view for the loading
        // view.
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(1, shadowOf(web(shell)).reloadInvocations)

        // After the WebView has left the instance, retry loads the root instead of reloading, so
        // the reload count stays at 1.
        web(shell).loadUrl("https://elsewhere.example/")
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals("https://dtube.example/", loaded(shell))
        assertEquals(1, shadowOf(web(shell)).reloadInvocations)
    }

    @Test
    fun fullscreenAndBack() {
        val shell = launch()
        val activity = shell.get()
        val chrome = shadowOf(web(shell)).webChromeClient
        val container = activity.findViewById<FrameLayout>(R.id.fullscreen)
        // The infix and binds tighter than !=, so the flags are masked before the comparison.
        fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        val hidden = mutableListOf<String>()

        val player = View(activity)
        chrome.onShowCustomView(player, WebChromeClient.CustomViewCallback { hidden += "player" })
        // A second custom view, sent while one is shown, is refused at once through its own
        // callback. The first view stays in the container, which keeps the screen on.
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden += "second" })
        assertSame(container, player.parent)
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(keptOn())
        assertEquals(listOf("second"), hidden)

        shadowOf(web(shell)).pushEntryToHistory("https://dtube.example/")
        shadowOf(web(shell)).pushEntryToHistory("https://dtube.example/watch/abc")
        // The first back only leaves fullscreen: the player is detached, its callback runs and
        // keep-screen-on is cleared. History is not touched.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(player.parent)
        assertEquals(View.GONE, container.visibility)
        assertFalse(keptOn())
        assertEquals(listOf("second", "player"), hidden)
        assertEquals(0, shadowOf(web(shell)).goBackInvocations)

        // With fullscreen closed, back goes back in history and the activity stays.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web(shell)).goBackInvocations)
        assertFalse(activity.isFinishing)

        // After a main-frame load error, back finishes the activity even with history behind it,
        // without calling goBack.
        shadowOf(web(shell)).webViewClient.onReceivedError(web(shell), request("https://dtube.example/", true), offline)
        shadowOf(web(shell)).pushEntryToHistory("https://dtube.example/watch/abc")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(1, shadowOf(web(shell)).goBackInvocations)
    }
}

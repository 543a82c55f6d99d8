package co.torritro.dtube

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.work.WorkManager
import co.torritro.dtube.stubs.ShadowWebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page bridge DTubeNative through MainActivity as launched: pairing and notification permission. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shell = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
    /**
     * getValue fails if the activity registered no bridge on this WebView, and single fails unless
     * it registered exactly one.
     */
    private val bridge = ShadowWebViewCompat.bridges.getValue(shell.get().findViewById<WebView>(R.id.web)).single()

    /** The page's side of the bridge: what the app replied. */
    private val replies = mutableListOf<Boolean>()
    /**
     * Every reply must be of type notifications, or the test fails inside postMessage. Only the
     * enabled flag is kept, in arrival order.
     */
    private val page = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            val reply = JSONObject(message)
            assertEquals("notifications", reply.getString("type"))
            replies += reply.getBoolean("enabled")
        }
    }

    /**
     * mainFrame defaults to true, so a message counts as coming from the top page unless a test
     * says otherwise.
     */
    private fun post(message: String, mainFrame: Boolean = true) = bridge.listener.onPostMessage(
        shell.get().findViewById(R.id.web), WebMessageCompat(message), Uri.parse("https://dtube.example"), mainFrame, page,
    )

    /**
     * A count of 0 means no immediate check was queued; 1 means one was.
     */
    private fun checksQueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dtube-notifications-now").get().size

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call sees a newer
     * start. The result is null when nothing was started or when the start was not this app's
     * notification settings.
     */
    private fun startedSettings() = shadowOf(app).nextStartedActivity?.takeIf {
        it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS && it.getStringExtra(Settings.EXTRA_APP_PACKAGE) == app.packageName
    }

    @Test
    fun pairing() {
        assertEquals("DTubeNative", bridge.name)
        assertEquals(setOf("https://dtube.example"), bridge.origins)
        val valid = """{"type":"credentials","deviceId":"device-0123456789","token":"token_0123456789abcdef"}"""
        // None of these four may pair: an id of five characters, an id with a space, a subframe
        // sender, and cut-off JSON.
        post("""{"type":"credentials","deviceId":"short","token":"token_0123456789abcdef"}""")
        post("""{"type":"credentials","deviceId":"device 0123456789","token":"token_0123456789abcdef"}""")
        post(valid, mainFrame = false)
        post("""{"type":"credentials",""")
        assertNull(Prefs(app).deviceId)
        assertEquals(0, checksQueued())

        post(valid)
        assertEquals("device-0123456789", Prefs(app).deviceId)
        assertEquals("token_0123456789abcdef", Prefs(app).token)
        assertEquals(1, checksQueued())
    }

    @Test
    fun notificationPermission() {
        post("""{"type":"notifications:status"}""")
        // Before any grant, the status reply is false.
        assertEquals(listOf(false), replies)

        post("""{"type":"notifications:enable"}""")
        val asked = shadowOf(shell.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A granted result answers the page with true and queues one immediate check.
        shell.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(false, true), replies)
        assertEquals(1, checksQueued())

        // Resuming sends the status again without being asked, so a third reply, true, arrives.
        shell.pause().resume()
        assertEquals(listOf(false, true, true), replies)
    }

    @Test
    fun notificationSettings() {
        post("""{"type":"notifications:enable"}""")
        val asked = shadowOf(shell.get()).lastRequestedPermission
        shell.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), replies)
        assertEquals(0, checksQueued())

        // Asked once and refused: the dialog will not show again.
        post("""{"type":"notifications:enable"}""")
        // The same request object shows that no second dialog was asked for; the enable message
        // opened the notification settings instead.
        assertEquals(asked, shadowOf(shell.get()).lastRequestedPermission)
        assertNotNull(startedSettings())
        post("""{"type":"notifications:settings"}""")
        assertNotNull(startedSettings())
    }
}

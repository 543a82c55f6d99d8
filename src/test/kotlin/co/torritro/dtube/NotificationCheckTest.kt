/*
 * Runs NotificationWorker directly against InstanceServer, which answers from stubs/instance.json.
 * What the worker did is read from the notifications it posted, keyed by channel, from the cursor
 * in Prefs, and from the queries the server recorded. The server starts before each test and stops
 * after it, so its request list is empty at the start of every test. Posting permission is granted
 * up front.
 */
package co.torritro.dtube

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import co.torritro.dtube.stubs.InstanceServer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The background check against the stand-in server (stubs/), the tap on its notifications, and Prefs. */
@RunWith(RobolectricTestRunner::class)
class NotificationCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val prefs = Prefs(app)
    private lateinit var server: InstanceServer

    @Before
    fun startServer() {
        server = InstanceServer(File("stubs/instance.json")).start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the worker as WorkManager makes it, from its class name. */
    private fun check(): Result {
        // The worker comes from the configured factory by class name, as WorkManager makes it,
        // with a random id, no input and run attempt 1. doWork is then called inside runBlocking
        // rather than through a scheduled run.
        val work = WorkManagerImpl.getInstance(app)
        val factory = work.configuration.workerFactory
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            work.configuration.executor, work.workTaskExecutor, factory, null, null,
        )
        val worker = factory.createWorkerWithDefaultFallback(app, NotificationWorker::class.java.name, params)
        return runBlocking { (worker as NotificationWorker).doWork() }
    }

    /**
     * Keyed by channel id, so if two notifications share a channel only the last one is kept.
     */
    private fun posted(): Map<String, Notification> =
        shadowOf(notifications).allNotifications.associateBy { it.channelId }

    private fun pair() = prefs.saveCredentials("stand-in-device-0001", "stand-in-token-00000001")

    @Test
    fun checkPostsAndAdvances() {
        pair()
        assertEquals(Result.success(), check())
        val posted = posted()
        assertEquals(setOf("live", "new_videos"), posted.keys)
        assertEquals("Stand-in channel is live", posted.getValue("live").extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(posted.getValue("live").extras.get(Notification.EXTRA_PICTURE))
        assertNull(posted.getValue("new_videos").extras.get(Notification.EXTRA_PICTURE))
        // The cursor moves to the newest sentAt among the items, here 11:00.
        assertEquals("2026-12-01T11:00:00Z", prefs.cursor)

        notifications.cancelAll()
        assertEquals(Result.success(), check())
        // The saved cursor goes out as the after query, URL-encoded so each colon becomes %3A. The
        // server returns only newer items, and there are none.
        assertEquals("after=2026-12-01T11%3A00%3A00Z", server.requests.last())
        assertTrue(posted().isEmpty())
    }

    @Test
    fun failedChecks() {
        // Without credentials, the worker succeeds without calling the server.
        assertEquals(Result.success(), check())
        assertEquals(emptyList<String?>(), server.requests)

        prefs.saveCredentials("unknown-device-0001", "unknown-token-00000001")
        prefs.cursor = "2026-01-01T00:00:00Z"
        // The server answers 401 to unknown credentials; the worker still succeeds and leaves the
        // cursor as it was.
        assertEquals(Result.success(), check())
        assertEquals("2026-01-01T00:00:00Z", prefs.cursor)

        pair()
        prefs.cursor = "yesterday"
        // A cursor that is not a time draws a 400, which the worker turns into a retry, again
        // leaving the cursor alone. Two requests reached the server in this test.
        assertEquals(Result.retry(), check())
        assertEquals("yesterday", prefs.cursor)
        assertEquals(2, server.requests.size)
        assertTrue(posted().isEmpty())
    }

    @Test
    fun tapOpensThePath() {
        pair()
        check()
        // The live notification's content intent launches MainActivity, which loads that item's
        // path on the instance.
        val tap = shadowOf(posted().getValue("live").contentIntent).savedIntent
        val shell = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://dtube.example/watch/live-1", shadowOf(shell.get().findViewById<android.webkit.WebView>(R.id.web)).lastLoadedUrl)
    }

    @Test
    fun pairingKeepsOrResetsTheCursor() {
        assertTrue(pair())
        prefs.cursor = "2026-12-01T10:00:00Z"
        // Saving the same pair again returns false and keeps the cursor. A new device id returns
        // true and clears the cursor.
        assertEquals(false, pair())
        assertEquals("2026-12-01T10:00:00Z", prefs.cursor)
        assertTrue(prefs.saveCredentials("stand-in-device-0002", "stand-in-token-00000001"))
        assertNull(prefs.cursor)
    }
}

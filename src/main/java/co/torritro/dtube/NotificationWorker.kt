/*
 * Polls the paired account's notification feed in the background and posts each item it returns as
 * a system notification. doWork reads the credentials and saved cursor from Prefs, fetch requests
 * the page after that cursor, loadPicture downloads each item's optional image, and Notifier.show
 * posts it. The page's next cursor is stored only after every item has been handed to
 * Notifier.show, so a run that throws fetches the same page again. The companion enqueues the
 * worker as a unique periodic job or a unique one-time job, and both need a connected network.
 */
package co.torritro.dtube

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background check of the notification inbox. WorkManager runs it every 15 minutes,
 * and only while a network is available.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = Prefs(applicationContext)
        val deviceId = prefs.deviceId
        val token = prefs.token
        // Without a pairing there is nothing to poll, so the run ends as a success and waits for
        // the next scheduled run rather than retrying.
        if (deviceId == null || token == null) return@withContext Result.success()

        try {
            // A null page means the server answered 401; the cursor stays unchanged and the run
            // still counts as successful.
            val page = fetch(deviceId, token, prefs.cursor) ?: return@withContext Result.success()
            for (item in page.items) Notifier.show(applicationContext, item, item.image?.let(::loadPicture))
            // A null next cursor clears the stored one, so the next poll sends no after parameter.
            prefs.cursor = page.nextCursor
            Result.success()
        } catch (error: IOException) {
            // Timeouts, connection failures and the unexpected-status exception from fetch all
            // land here, and retry lets WorkManager rerun the job with backoff.
            Result.retry()
        } catch (error: Exception) {
            // Anything other than a network error is not retried; the next periodic run checks again.
            Result.success()
        }
    }

    private fun fetch(deviceId: String, token: String, cursor: String?): FeedPage? {
        // With no cursor the bare endpoint is requested; otherwise the cursor is URL-encoded into
        // the after parameter.
        val query = if (cursor == null) "" else "?after=${URLEncoder.encode(cursor, "UTF-8")}"
        val url = URL("https://dtube.example/api/me/notifications$query")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // The device id and token are joined with a dot into a single bearer credential.
            connection.setRequestProperty("Authorization", "Bearer $deviceId.$token")
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request. Only 200 is parsed into a page, 401 becomes
            // null, and any other status throws, which doWork turns into a retry.
            return when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> NotificationFeed.parse(connection.inputStream.bufferedReader().use { it.readText() })
                HttpURLConnection.HTTP_UNAUTHORIZED -> null
                else -> throw IOException("unexpected status $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Notifications without pictures are worth posting. Ones that fail are just plainer. */
    private fun loadPicture(address: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(address).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // decodeStream gives null for data it cannot decode, and any exception also maps to
            // null, so the item is still posted without a picture.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (error: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val PERIODIC_NAME = "dtube-notifications"
        private const val IMMEDIATE_NAME = "dtube-notifications-now"
        private const val TIMEOUT_MS = 15_000

        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Idempotent: WorkManager keeps the existing schedule. */
        fun schedule(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequestBuilder<NotificationWorker>(15, TimeUnit.MINUTES)
                .setConstraints(online)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        /** One check right now, instead of waiting up to a quarter of an hour. */
        fun checkNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<NotificationWorker>()
                .setConstraints(online)
                .build()
            // This uses its own unique name, apart from the periodic job. With REPLACE, a second
            // call before the first has run cancels the pending request, so at most one immediate
            // check is queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_NAME, ExistingWorkPolicy.REPLACE, request,
            )
        }
    }
}

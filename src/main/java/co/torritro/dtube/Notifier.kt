/*
 * Turns feed items into system notifications on one of two channels, chosen by the item's live
 * flag. createChannels registers both channels, and show posts to them by id. show returns early
 * unless canNotify passes. It then builds a tap intent carrying the item's path and styles the
 * notification with either the text or the picture. Finally it posts the notification, or drops it
 * if the permission disappears.
 */
package co.torritro.dtube

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Posts notifications and creates the channels they are posted to.
 */
object Notifier {

    /**
     * The user's per-channel settings are tied to these ids, so renaming one creates a new channel
     * with default settings.
     */
    private const val CHANNEL_LIVE = "live"
    private const val CHANNEL_NEW = "new_videos"

    /**
     * show puts the item's path into the tap intent under this key, so the activity that opens
     * must read the same key.
     */
    const val EXTRA_PATH = "co.torritro.dtube.PATH"

    fun createChannels(context: Context) {
        // If the system service is unavailable, no channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // Creating a channel that already exists only updates its name and description, so this
        // can run at every start.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_LIVE,
                context.getString(R.string.channel_live_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_live_description)
            },
        )

        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_NEW,
                context.getString(R.string.channel_new_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.channel_new_description)
            },
        )
    }

    /** Needs the runtime permission on Android 13+ and notifications enabled for the app. */
    fun canNotify(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun show(context: Context, item: FeedItem, picture: Bitmap?) {
        // A blocked item is dropped for good, because the worker still advances its cursor past
        // it.
        if (!canNotify(context)) return

        // Tapping the notification opens the item's path in the main activity.
        val open = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_PATH, item.path)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // One tap per notification: reusing the id would replace whole batches with one.
        val requestCode = item.id.hashCode()
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code, and FLAG_IMMUTABLE keeps receivers from altering the intent.
        val tap = PendingIntent.getActivity(
            context,
            requestCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A live item goes to the high-importance live channel; any other item goes to new_videos
        // at default importance.
        val builder = NotificationCompat.Builder(context, if (item.live) CHANNEL_LIVE else CHANNEL_NEW)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setCategory(if (item.live) NotificationCompat.CATEGORY_EVENT else NotificationCompat.CATEGORY_RECOMMENDATION)
            // Live starts get a higher priority than new videos.
            .setPriority(if (item.live) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)

        // With a picture, BigPictureStyle replaces the BigTextStyle set above, and the body moves
        // to the summary line under the expanded image.
        if (picture != null) {
            builder.setLargeIcon(picture)
            builder.setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(item.body),
            )
        }

        try {
            // The item id is the tag and 1 the numeric id, so each item id gets its own slot and a
            // repeated id replaces its earlier notification.
            NotificationManagerCompat.from(context).notify(item.id, 1, builder.build())
        } catch (error: SecurityException) {
            // The user revoked the permission between the check above and here.
        }
    }
}

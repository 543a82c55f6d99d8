package co.torritro.dtube

import android.app.Application
import android.content.Context

/** Process-wide one-time setup: register the notification channels and
 *  schedule the notification worker. */
class DTubeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels are registered first, so the scheduled worker has a channel to post any
        // notification to.
        Notifier.createChannels(this)
        NotificationWorker.schedule(this)
    }
}

/*
 * Starts the app as the launcher would, from the manifest's launch intent and the activity class
 * it names. The dtube.path system property, when set, becomes the deep link. The test then prints
 * the loaded URL, the notification channels and the periodic work's state. Last, it saves a
 * picture of the window to target/start.png.
 */
package co.torritro.dtube

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README), not a test: launches the app under Robolectric as a device does, DTubeApp
 * from the manifest, then the launcher activity, with -Ddtube.path as its deep link.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("dtube.path")?.let { launch.putExtra(Notifier.EXTRA_PATH, it) }
        // The class is looked up by name from the intent's component, so the launcher activity
        // declared in the manifest is what runs.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        println("Loaded: " + shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        for (channel in app.getSystemService(NotificationManager::class.java).notificationChannels) {
            println("Notification channel: ${channel.id} (${channel.name})")
        }
        for (work in WorkManager.getInstance(app).getWorkInfosForUniqueWork("dtube-notifications").get()) {
            println("Unique work dtube-notifications: ${work.state}")
        }

        // Idling the main looper runs pending layout and posted work first, so the decor view has
        // its size before the bitmap is made from it. GraphicsMode NATIVE makes the draw produce
        // real pixels.
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${file.absolutePath}")
    }
}

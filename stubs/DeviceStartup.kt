// Stand-in for a part of the device, not of the app. A device installs the manifest's content
// providers before Application.onCreate; Robolectric does not, so androidx.startup would never
// initialise WorkManager. This shadow of Application.onCreate sets up the manifest's
// InitializationProvider as the device would. Registered for every run in robolectric.properties.
package co.torritro.dtube.stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

@Implements(Application::class)
class ShadowDeviceApplication : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    /**
     * The framework's Application.onCreate has an empty body. This shadow instead clears the
     * AppInitializer and WorkManager singletons and runs InitializationProvider.
     */
    @Implementation
    fun onCreate() {
        // Each Robolectric test is a new process on a device: the process-wide instances that a
        // device starts without are cleared, or they would still hold the previous test's app.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManagerImpl.setDelegate(null)

        val component = ComponentName(application, InitializationProvider::class.java)
        val info = application.packageManager.getProviderInfo(component, PackageManager.GET_META_DATA)
        InitializationProvider().attachInfo(application, info)
    }
}

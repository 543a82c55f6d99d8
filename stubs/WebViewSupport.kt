// Stand-in for a part of the device, not of the app: the device's WebView package supports web
// message listeners, Robolectric's WebView does not. These shadows of androidx.webkit report the
// feature as supported and keep each listener with its allowed origins, so a run can post a page
// message to it as the page would. Registered in robolectric.properties (instrumentedPackages
// androidx.webkit).
package co.torritro.dtube.stubs

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    /** A page object that a WebView offers to the pages of [origins]. */
    class Bridge(val name: String, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)

    companion object {
        /** The bridges registered on each WebView. */
        val bridges = mutableMapOf<WebView, MutableList<Bridge>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            // Unlike the real call, this only records the bridge; no page is given an object.
            bridges.getOrPut(webView) { mutableListOf() } += Bridge(jsObjectName, allowedOriginRules, listener)
        }
    }
}

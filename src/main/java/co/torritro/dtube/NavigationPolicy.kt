package co.torritro.dtube

import java.net.URI

/**
 * Pure navigation decisions, kept apart from the [android.webkit.WebView]
 * that makes them so they can be tested without one.
 *
 * The shell has to know exactly one thing: where your own instance lives.
 * Everything else follows from that.
 */
object NavigationPolicy {
    /**
     * True for an https URL on the instance's host and effective port.
     *
     * Only the main frame goes through here. Video CDNs, fonts and the way
     * to a login page legitimately live on other hosts, and filtering what
     * the page loads would only break the page.
     */
    fun isInternal(url: String, baseUrl: String): Boolean {
        val candidate = parse(url) ?: return false
        val base = parse(baseUrl) ?: return false

        // Plain http on the instance host is not internal.
        if (!candidate.scheme.equals("https", ignoreCase = true)) return false
        if (!candidate.host.equals(base.host, ignoreCase = true)) return false
        return effectivePort(candidate) == effectivePort(base)
    }

    /**
     * Resolve a deep-link request to a full instance URL, fail-closed on
     * anything that is not a plain same-host path.
     *
     * Beyond the same-host test in [isInternal] this rejects protocol-relative
     * paths and '\'.
     */
    fun resolvePath(path: String?, baseUrl: String): String {
        val base = baseUrl.trimEnd('/')
        if (path.isNullOrBlank()) return "$base/"
        if (!path.startsWith("/")) return "$base/"
        if (path.startsWith("//")) return "$base/"
        if (path.contains('\\')) return "$base/"

        val candidate = "$base$path"
        // The joined URL is checked once more; any failure falls back to the root.
        return if (isInternal(candidate, baseUrl)) candidate else "$base/"
    }

    private fun parse(url: String): URI? = try {
        val uri = URI(url)
        // A URI without a host, such as a relative one, counts as unparseable.
        uri.takeIf { it.host != null }
    } catch (_: Exception) {
        null
    }

    private fun effectivePort(uri: URI): Int = if (uri.port == -1) 443 else uri.port
}

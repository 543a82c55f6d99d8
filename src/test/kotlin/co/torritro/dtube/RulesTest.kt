/*
 * Checks NavigationPolicy and NotificationFeed with plain JUnit, giving each rule inputs on both
 * sides of its boundary.
 */
package co.torritro.dtube

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: NavigationPolicy and NotificationFeed. */
class RulesTest {
    private val base = "https://dtube.example"

    @Test
    fun instanceUrls() {
        assertTrue(NavigationPolicy.isInternal("https://dtube.example/watch/a", base))
        // Host case does not matter, and an explicit 443 equals the base's default https port.
        assertTrue(NavigationPolicy.isInternal("https://DTube.Example:443/", base))
        // Each of these URLs differs from the base in scheme, port or host, is relative, or is not
        // a valid URL.
        assertFalse(NavigationPolicy.isInternal("http://dtube.example/", base))
        assertFalse(NavigationPolicy.isInternal("https://dtube.example:8443/", base))
        assertFalse(NavigationPolicy.isInternal("https://dtube.example.evil.example/", base))
        assertFalse(NavigationPolicy.isInternal("/watch/a", base))
        assertFalse(NavigationPolicy.isInternal("https://dtube example/", base))

        // resolvePath keeps the path and query on the base origin, with or without a trailing
        // slash. A blank path, or one with a space, gives the root.
        assertEquals("https://dtube.example/watch/a?t=3", NavigationPolicy.resolvePath("/watch/a?t=3", "$base/"))
        assertEquals("https://dtube.example/", NavigationPolicy.resolvePath("  ", base))
        assertEquals("https://dtube.example/", NavigationPolicy.resolvePath("/watch/a b", base))
    }

    /**
     * The passed fields come last and, as the expected results show, replace the defaults of the
     * same name.
     */
    private fun item(fields: String) =
        """{"id":"n1","kind":"live","title":"Live","body":"Now","url":"/watch/a","sentAt":"2026-12-01T10:00:00Z",$fields}"""

    @Test
    fun feed() {
        val page = NotificationFeed.parse(
            """{"now":"2026-12-02T00:00:00Z","items":[
                ${item(""""image":"https://i.ytimg.com/vi/a/0.jpg"""")},
                ${item(""""kind":"video","image":"https://elsewhere.example/a.jpg","sentAt":"2026-12-01T11:00:00Z"""")},
                ${item(""""id":""""")}, ${item(""""title":""""")}, ${item(""""sentAt":""""")},
                ${item(""""url":"https://elsewhere.example/watch/a"""")}, ${item(""""url":"/channel/a"""")}, 7]}""",
        )
        // Of eight entries, only two survive. Empty id, title or sentAt, an absolute url, a
        // /channel path and the bare 7 are dropped, and an image off i.ytimg.com becomes null.
        assertEquals(
            listOf(
                FeedItem("n1", true, "Live", "Now", "/watch/a", "https://i.ytimg.com/vi/a/0.jpg", "2026-12-01T10:00:00Z"),
                FeedItem("n1", false, "Live", "Now", "/watch/a", null, "2026-12-01T11:00:00Z"),
            ),
            page.items,
        )
        // nextCursor is the newest sentAt, 11:00 over 10:00; with no items it falls back to now.
        assertEquals("2026-12-01T11:00:00Z", page.nextCursor)
        assertEquals("2026-12-02T00:00:00Z", NotificationFeed.parse("""{"now":"2026-12-02T00:00:00Z","items":[]}""").nextCursor)

        assertThrows(JSONException::class.java) { NotificationFeed.parse("""{"now":"2026-12-02T00:00:00Z"}""") }
        assertThrows(JSONException::class.java) { NotificationFeed.parse("""{"items":[]}""") }
        assertThrows(JSONException::class.java) { NotificationFeed.parse("""[]""") }
        // An unknown field is ignored, a missing image is null, and a now that is not a time still
        // parses.
        assertNull(NotificationFeed.parse("""{"now":"n","items":[${item("\"x\":1")}]}""").items.single().image)
    }
}

package co.torritro.dtube

import org.json.JSONException
import org.json.JSONObject

/**
 * Turns the server's notification feed response into [FeedItem]s. Pure
 * (org.json only, no Android types), so it can be tested directly.
 *
 * Items whose URL is not a `/watch/` path are dropped here, before they can
 * reach a notification.
 */
object NotificationFeed {
    private const val THUMBNAIL_HOST = "https://i.ytimg.com/"

    /**
     * Throws when the root is not an object or lacks "items" or "now"; bad single items are
     * skipped instead.
     */
    @Throws(JSONException::class)
    fun parse(json: String): FeedPage {
        val root = JSONObject(json)
        val array = root.getJSONArray("items")

        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue

                val id = item.optString("id")
                val title = item.optString("title")
                val url = item.optString("url")
                val sentAt = item.optString("sentAt")
                // optString yields "" for missing keys, so an item without id, title or sentAt is
                // dropped.
                if (id.isEmpty() || title.isEmpty() || sentAt.isEmpty()) continue

                // Same-host deep link, or it does not happen.
                if (!url.startsWith("/watch/")) continue

                val image = item.optString("image")
                // Images from other hosts are discarded, but the item is kept without a thumbnail.
                val thumbnail = if (image.startsWith(THUMBNAIL_HOST)) image else null

                add(
                    FeedItem(
                        id,
                        item.optString("kind") == "live",
                        title,
                        item.optString("body"),
                        url,
                        thumbnail,
                        sentAt,
                    ),
                )
            }
        }

        return FeedPage(items, root.getString("now"))
    }
}

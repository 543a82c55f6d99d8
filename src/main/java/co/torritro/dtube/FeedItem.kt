package co.torritro.dtube

/**
 * One timeline entry. `image` may be null.
 */
data class FeedItem(
    val id: String,
    val live: Boolean,
    val title: String,
    val body: String,
    val path: String,
    val image: String?,
    val sentAt: String,
)

package co.torritro.dtube

/**
 * One page of the notification timeline. `nextCursor` is the sentAt of the
 * last item, or `serverTime` when the page is empty.
 */
data class FeedPage(
    val items: List<FeedItem>,
    val serverTime: String,
) {
    /**
     * Computed on each read and declared in the body, so equals, copy and toString leave it out.
     */
    val nextCursor: String get() = items.lastOrNull()?.sentAt ?: serverTime
}

package com.dortadex.api.localfeed

/** What a feed URL check concluded; see [FeedUrlCheckResult.status]. */
enum class FeedUrlCheckStatus {
    INVALID_URL,
    DNS_FAILED,
    CONNECTION_REFUSED,
    TIMEOUT,
    TLS_FAILED,
    NETWORK_ERROR,
    HTTP_ERROR,
    AUTH_REQUIRED,
    FORBIDDEN,
    NOT_FOUND,
    METHOD_NOT_ALLOWED,
    FEED_RESPONSE,
    WEBSITE_WITH_FEEDS,
    WEBSITE_NO_FEEDS,
    UNRECOGNIZED_CONTENT,
}

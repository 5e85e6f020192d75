package com.dortadex.api.localfeed

/**
 * Result of checking a feed URL.
 *
 * @param status what the check concluded.
 * @param host hostname of the submitted URL.
 * @param port port of the submitted URL.
 * @param isHttps whether the submitted URL used https.
 * @param resolvedAddresses IP addresses the host resolved to.
 * @param httpCode HTTP status of the response, null when there was none.
 * @param contentType Content-Type of the response.
 * @param finalUrl the URL that served the response.
 * @param discoveredFeeds feed URLs discovered in the response.
 * @param nearbyFeeds other feed-looking links found in the response.
 * @param allowedMethods Allow header value, when the server sent one.
 * @param authScheme authentication scheme requested by the server.
 * @param credentialsSent whether credentials were sent with the request.
 * @param tlsProblem TLS problem encountered, if any.
 * @param plainHttpAvailable whether a plain-http variant of the URL is available.
 * @param durationMs time the check took, in milliseconds.
 * @param detail short diagnostic sentence.
 */
data class FeedUrlCheckResult(
    val status: FeedUrlCheckStatus,
    val host: String = "",
    val port: Int = 443,
    val isHttps: Boolean = true,
    val resolvedAddresses: List<String> = emptyList(),
    val httpCode: Int? = null,
    val contentType: String = "",
    val finalUrl: String = "",
    val discoveredFeeds: List<String> = emptyList(),
    val nearbyFeeds: List<String> = emptyList(),
    val allowedMethods: String? = null,
    val authScheme: String? = null,
    val credentialsSent: Boolean = false,
    val tlsProblem: TlsProblem? = null,
    val plainHttpAvailable: Boolean = false,
    val durationMs: Long = 0,
    val detail: String? = null,
)

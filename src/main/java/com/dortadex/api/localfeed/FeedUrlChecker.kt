/*
 * Checks whether a user-supplied address serves a feed and, when it doesn't, says why and where a
 * feed might be. A URL is normalized and resolved through DNS on its own, then fetched once; the
 * outcome is an immutable result that each step copies with more fields filled in. A few outcomes
 * (missing page, rejected method, a page without feed links, unknown content) trigger extra
 * bounded probes of the site root and common feed paths. All network work is blocking OkHttp
 * calls, so `check` moves it onto the IO dispatcher.
 */
package com.dortadex.api.localfeed

import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup

/**
 * Probes a candidate feed URL and classifies the answer: which step failed
 * (DNS, connect, TLS, HTTP), whether the server wants credentials, or whether the URL
 * is a website page rather than a feed. Pages' `<link rel="alternate">` tags, the site
 * root and a few well-known paths are searched for feeds nearby.
 */
class FeedUrlChecker(private val client: OkHttpClient) {

    /**
     * Runs the whole check on Dispatchers.IO because every call below uses blocking `execute()`;
     * the measured duration includes any nearby-feed probes.
     */
    suspend fun check(rawUrl: String, headers: Headers? = null): FeedUrlCheckResult =
        withContext(Dispatchers.IO) {
            val started = System.currentTimeMillis()
            // `credentialsSent` depends only on whether the caller's headers carry Authorization,
            // whatever the server answered.
            checkUrl(rawUrl, headers).let { result ->
                result.copy(
                    credentialsSent = headers?.get("Authorization") != null,
                    durationMs = System.currentTimeMillis() - started,
                )
            }
        }

    private fun checkUrl(url: String, headers: Headers?): FeedUrlCheckResult {
        val normalized = url.trim().let {
            if (it.startsWith("http://", ignoreCase = true) ||
                it.startsWith("https://", ignoreCase = true)
            ) {
                it
            } else {
                "https://$it"
            }
        }

        // Anything OkHttp can't parse as an HTTP(S) URL stops here with no host details.
        val httpUrl = normalized.toHttpUrlOrNull()
            ?: return FeedUrlCheckResult(status = FeedUrlCheckStatus.INVALID_URL)

        // The status starts as DNS_FAILED so the early returns below need no extra copy.
        val base = FeedUrlCheckResult(
            status = FeedUrlCheckStatus.DNS_FAILED,
            host = httpUrl.host,
            port = httpUrl.port,
            isHttps = httpUrl.isHttps,
        )

        // Resolving before the request separates a DNS failure from later transport errors; the
        // address strings are deduplicated because a host can resolve to repeated entries.
        val addresses = try {
            InetAddress.getAllByName(httpUrl.host).map { it.hostAddress.orEmpty() }.distinct()
        } catch (exception: UnknownHostException) {
            return base
        } catch (exception: SecurityException) {
            return base
        }

        // HTTP_ERROR is only a placeholder; both `inspect` and `httpFailure` overwrite the status.
        val afterDns = base.copy(status = FeedUrlCheckStatus.HTTP_ERROR, resolvedAddresses = addresses)

        // The catch order matters: all the specific exceptions below are IOExceptions, so the
        // IOException clause must stay last or it would take over their cases.
        val result = try {
            client.newCall(feedRequest(httpUrl, headers)).execute().use { response ->
                inspect(afterDns, response)
            }
        } catch (status: StatusException) {
            // The response carried by StatusException is closed after classification so its
            // connection is released.
            status.response.use { response -> httpFailure(afterDns, response) }
        } catch (exception: UnknownHostException) {
            afterDns.copy(status = FeedUrlCheckStatus.DNS_FAILED, resolvedAddresses = emptyList())
        } catch (exception: SSLException) {
            // A plain-HTTP retry is tried only for PROTOCOL and OTHER, where the server may not
            // speak TLS at all; certificate problems skip it.
            val tlsProblem = tlsProblem(exception)
            afterDns.copy(
                status = FeedUrlCheckStatus.TLS_FAILED,
                tlsProblem = tlsProblem,
                plainHttpAvailable = tlsProblem in setOf(
                    TlsProblem.PROTOCOL,
                    TlsProblem.OTHER,
                ) && answersPlainHttp(httpUrl, headers),
                detail = exception.javaClass.simpleName,
            )
        } catch (exception: SocketTimeoutException) {
            afterDns.copy(status = FeedUrlCheckStatus.TIMEOUT)
        } catch (exception: ConnectException) {
            afterDns.copy(status = FeedUrlCheckStatus.CONNECTION_REFUSED)
        } catch (exception: IOException) {
            afterDns.copy(
                status = FeedUrlCheckStatus.NETWORK_ERROR,
                detail = exception.javaClass.simpleName,
            )
        }

        // Only statuses in NEARBY_SEARCH_STATUSES start the extra probes; auth, TLS and transport
        // failures return as they are.
        return if (result.status in NEARBY_SEARCH_STATUSES) {
            result.copy(nearbyFeeds = findNearbyFeeds(httpUrl, headers))
        } else {
            result
        }
    }

    /**
     * Shares the main client's configuration but caps each probe call at PROBE_TIMEOUT_SECONDS, so
     * nearby searches can't stall as long as the main request.
     */
    private val probeClient: OkHttpClient by lazy {
        client.newBuilder()
            .callTimeout(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    private fun inspect(result: FeedUrlCheckResult, response: Response): FeedUrlCheckResult {
        val code = response.code
        if (code !in 200..299) {
            return httpFailure(result, response)
        }

        // The stored content type keeps its parameters, e.g. "application/rss+xml; charset=utf-8";
        // matching below uses `mediaType`, which drops them.
        val contentType = response.body?.contentType()?.toString().orEmpty()
        val finalUrl = response.request.url.toString()
        val withHttp = result.copy(httpCode = code, contentType = contentType, finalUrl = finalUrl)

        // `peekBody` reads at most MAX_PROBE_BYTES without consuming the body; the leading BOM and
        // whitespace are trimmed so the prefix tests in `isHtml` work.
        val bytes = response.peekBody(MAX_PROBE_BYTES).bytes()
        val body = String(bytes, Charsets.UTF_8)
            .trim('\uFEFF', ' ', '\n', '\r', '\t')
        val mediaType = contentType.substringBefore(';').lowercase()

        // A feed content type counts on its own except "application/json", which passes only if
        // the body itself looks like a JSON feed.
        if (isFeedContentType(mediaType) && mediaType != "application/json" || looksLikeFeed(body)) {
            return withHttp.copy(status = FeedUrlCheckStatus.FEED_RESPONSE)
        }
        if (isHtml(mediaType, body)) {
            val links = feedLinks(body, finalUrl)
            return withHttp.copy(
                status = if (links.isEmpty()) {
                    FeedUrlCheckStatus.WEBSITE_NO_FEEDS
                } else {
                    FeedUrlCheckStatus.WEBSITE_WITH_FEEDS
                },
                discoveredFeeds = links,
            )
        }
        return withHttp.copy(status = FeedUrlCheckStatus.UNRECOGNIZED_CONTENT)
    }

    /**
     * Content-Type here comes from the raw header, so it is empty when the server sends none; 404
     * and 410 both map to NOT_FOUND.
     */
    private fun httpFailure(result: FeedUrlCheckResult, response: Response): FeedUrlCheckResult {
        val code = response.code
        return result.copy(
            status = when (code) {
                401 -> FeedUrlCheckStatus.AUTH_REQUIRED
                403 -> FeedUrlCheckStatus.FORBIDDEN
                404 -> FeedUrlCheckStatus.NOT_FOUND
                405 -> FeedUrlCheckStatus.METHOD_NOT_ALLOWED
                410 -> FeedUrlCheckStatus.NOT_FOUND
                else -> FeedUrlCheckStatus.HTTP_ERROR
            },
            httpCode = code,
            contentType = response.header("Content-Type").orEmpty(),
            finalUrl = response.request.url.toString(),
            allowedMethods = response.header("Allow"),
            authScheme = response.header("WWW-Authenticate")
                ?.substringBefore(' ')
                ?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Returns the root page's alternate links if there are any, otherwise the first common path
     * that answers with a feed; up to seven GETs in the worst case.
     */
    private fun findNearbyFeeds(httpUrl: HttpUrl, headers: Headers?): List<String> {
        // Query and fragment are cleared so every candidate is a clean path on the same scheme,
        // host and port.
        val site = httpUrl.newBuilder().encodedPath("/").query(null).fragment(null).build()

        // The site root may be an HTML page that advertises its feeds.
        if (httpUrl.encodedPath != "/") {
            probe(site, headers)?.let { (contentType, body, finalUrl) ->
                if (isHtml(contentType, body)) {
                    val links = feedLinks(body, finalUrl)
                    if (links.isNotEmpty()) return links
                }
            }
        }

        // List order sets precedence; the first match wins and its post-redirect URL is returned.
        for (path in COMMON_FEED_PATHS) {
            val candidate = site.newBuilder().encodedPath(path).build()
            // Skips re-fetching the exact URL that was already checked.
            if (candidate == httpUrl) continue
            probe(candidate, headers)?.let { (contentType, body, finalUrl) ->
                if ((isFeedContentType(contentType) && contentType != "application/json") ||
                    looksLikeFeed(body)
                ) {
                    return listOf(finalUrl)
                }
            }
        }
        return emptyList()
    }

    /** Absolute hrefs of the page's alternate links that declare a feed content type. */
    private fun feedLinks(html: String, baseUrl: String): List<String> =
        Jsoup.parse(html, baseUrl).select("link[rel~=(?i)alternate]")
            .filter { isFeedContentType(it.attr("type").substringBefore(';').lowercase()) }
            .mapNotNull { element -> element.absUrl("href").takeIf { it.isNotBlank() } }
            .distinct()
            .take(MAX_DISCOVERED_FEEDS)

    /** A bounded GET; null on any non-2xx answer or transport error. */
    private fun probe(httpUrl: HttpUrl, headers: Headers?): Triple<String, String, String>? {
        return try {
            probeClient.newCall(feedRequest(httpUrl, headers)).execute().use { response ->
                if (response.code !in 200..299) return null
                // Parameters are stripped and lowercased here so callers can compare exact media
                // types.
                val contentType = response.body?.contentType()?.toString()
                    .orEmpty()
                    .substringBefore(';')
                    .lowercase()
                val body = String(response.peekBody(MAX_PROBE_BYTES).bytes(), Charsets.UTF_8)
                    .trim('\uFEFF', ' ', '\n', '\r', '\t')
                Triple(contentType, body, response.request.url.toString())
            }
        } catch (exception: StatusException) {
            // The response must still be closed, because `use` never received it.
            exception.response.close()
            null
        } catch (exception: IOException) {
            null
        }
    }

    /** Whether the same host and port answer over plain HTTP. */
    private fun answersPlainHttp(httpUrl: HttpUrl, headers: Headers?): Boolean {
        if (!httpUrl.isHttps) return false
        val plain = httpUrl.newBuilder().scheme("http").port(httpUrl.port).build()
        return try {
            // Any HTTP answer, even an error status, proves the port speaks plain HTTP; only
            // transport failures return false.
            probeClient.newCall(feedRequest(plain, headers)).execute().use { true }
        } catch (exception: StatusException) {
            exception.response.close()
            true
        } catch (exception: IOException) {
            false
        }
    }

    private fun tlsProblem(exception: SSLException): TlsProblem {
        if (exception is SSLPeerUnverifiedException) return TlsProblem.HOSTNAME_MISMATCH

        val causes = generateSequence<Throwable>(exception) { it.cause }.toList()

        // Expired and not-yet-valid are checked first because both are CertificateException
        // subclasses and would otherwise be reported as UNTRUSTED.
        if (causes.any { it is CertificateExpiredException }) return TlsProblem.EXPIRED
        if (causes.any { it is CertificateNotYetValidException }) return TlsProblem.NOT_YET_VALID
        if (causes.any { it is CertPathValidatorException || it is CertificateException }) {
            return TlsProblem.UNTRUSTED
        }
        // SSLExceptions that are not handshake failures are all treated as protocol problems.
        if (exception !is SSLHandshakeException) return TlsProblem.PROTOCOL

        // A plain-HTTP answer on a TLS port shows up as a broken record header.
        if (causes.any {
                // Messages are searched across the whole cause chain, since the wrapped cause
                // carries the text.
                it.message.orEmpty().contains("WRONG_VERSION_NUMBER") ||
                    it.message.orEmpty().contains("packet header")
            }
        ) {
            return TlsProblem.PROTOCOL
        }
        return TlsProblem.OTHER
    }

    private fun feedRequest(httpUrl: HttpUrl, headers: Headers?): Request {
        // The wildcard carries q=0.8 so servers that negotiate content prefer the listed feed and
        // HTML types.
        val builder = Request.Builder()
            .url(httpUrl)
            .header(
                "Accept",
                "application/atom+xml, application/rss+xml, application/feed+json, " +
                    "application/json, text/html, */*;q=0.8",
            )
        // Caller-supplied headers replace the whole header set, including Accept.
        if (headers != null) {
            builder.headers(headers)
        }
        return builder.get().build()
    }

    /**
     * Matches "text/html" and "application/xhtml+xml" by substring, and also catches HTML served
     * under a wrong content type by its opening tag.
     */
    private fun isHtml(contentType: String, body: String): Boolean =
        "html" in contentType ||
            body.startsWith("<!doctype html", ignoreCase = true) ||
            body.startsWith("<html", ignoreCase = true)

    /**
     * Exact matching means callers must pass a media type without parameters.
     */
    private fun isFeedContentType(contentType: String): Boolean = contentType in setOf(
        "application/rss+xml",
        "application/atom+xml",
        "application/feed+json",
        "application/json",
        "application/rdf+xml",
    )

    private fun looksLikeFeed(body: String): Boolean {
        // Only the first 4096 characters are scanned; a JSON feed needs all three markers
        // together, since one JSON key alone is too common.
        val head = body.take(4096).lowercase()
        return head.contains("<rss") ||
            head.contains("<feed") ||
            head.contains("<rdf:rdf") ||
            ("\"version\"" in head && "jsonfeed.org/version" in head && "\"items\"" in head)
    }

    private companion object {
        /** Most body bytes read from any response. */
        const val MAX_PROBE_BYTES = 262_144L
        /**
         * Applies to whole probe calls through `probeClient`, not to the main request.
         */
        const val PROBE_TIMEOUT_SECONDS = 6L

        /** The most feed links taken from one HTML page. */
        const val MAX_DISCOVERED_FEEDS = 10

        /**
         * Statuses that suggest the site exists but this URL isn't its feed.
         */
        val NEARBY_SEARCH_STATUSES = setOf(
            FeedUrlCheckStatus.NOT_FOUND,
            FeedUrlCheckStatus.METHOD_NOT_ALLOWED,
            FeedUrlCheckStatus.WEBSITE_NO_FEEDS,
            FeedUrlCheckStatus.UNRECOGNIZED_CONTENT,
        )

        val COMMON_FEED_PATHS = listOf(
            "/feed",
            "/rss",
            "/feed.xml",
            "/rss.xml",
            "/atom.xml",
            "/index.xml",
        )
    }
}

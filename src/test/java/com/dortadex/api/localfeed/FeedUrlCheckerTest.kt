/*
 * Tests FeedUrlChecker end to end against local MockWebServer instances and raw sockets, asserting
 * on fields of each returned result such as status, HTTP code, discovered and nearby feeds, TLS
 * problem and whether credentials were sent. Every test builds its servers with site(), which
 * routes requests by path, then runs check(), which blocks on one suspend check call with a
 * short-timeout client. All servers go into one shared list, so shutDown stops each of them after
 * every test. The TLS test swaps in a client that trusts only an authority the test creates.
 */
package com.dortadex.api.localfeed

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class FeedUrlCheckerTest {

    /**
     * site() adds every server it starts here, so shutDown reaches each one even when an assertion
     * fails partway through a test.
     */
    private val servers = mutableListOf<MockWebServer>()

    /**
     * One-second timeouts keep the silent-server case short: its TIMEOUT assertion relies on the
     * read timeout firing, because that server never answers.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(1, TimeUnit.SECONDS)
        .readTimeout(1, TimeUnit.SECONDS)
        .build()

    @AfterEach
    fun shutDown() = servers.forEach { it.shutdown() }

    /** A server on 127.0.0.1 answering each request with [answer], or 404 where it gives none. */
    private fun site(answer: (RecordedRequest) -> MockResponse?): MockWebServer =
        MockWebServer().also { server ->
            server.dispatcher = object : Dispatcher() {
                // A null from answer becomes 404, so an unrouted path yields NOT_FOUND; the
                // headers test relies on this to turn away anonymous requests.
                override fun dispatch(request: RecordedRequest) =
                    answer(request) ?: MockResponse().setResponseCode(404)
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            servers += server
        }

    /**
     * Matches the exact request path, so "/rss" answers only "/rss" and not "/rss/"; any other
     * path falls through to 404.
     */
    private fun site(vararg routes: Pair<String, MockResponse>) = site { routes.toMap()[it.path] }

    private fun ok(type: String, body: String) =
        MockResponse().setHeader("Content-Type", type).setBody(body)

    /**
     * Taking Any and calling toString lets tests pass either HttpUrl values or raw strings,
     * malformed ones included; a new checker per call keeps checks from sharing state.
     */
    private fun check(url: Any, headers: Headers? = null, with: OkHttpClient = client) =
        runBlocking { FeedUrlChecker(with).check(url.toString(), headers) }

    @Test
    fun `feeds are recognised by content type or by body`() {
        val server = site(
            "/rss" to ok("application/rss+xml", "news"),
            "/atom" to ok("application/atom+xml; charset=utf-8", "news"),
            "/json" to ok(
                "application/json",
                """{"version": "https://jsonfeed.org/version/1.1", "items": []}""",
            ),
            "/xml" to ok("text/xml", "\uFEFF<?xml version=\"1.0\"?>\n<rss version=\"2.0\"></rss>"),
            "/data" to ok("application/json", """{"items": []}"""),
        )
        val rss = check(server.url("/rss"))
        assertEquals(FeedUrlCheckStatus.FEED_RESPONSE, rss.status)
        assertEquals(200, rss.httpCode)
        assertEquals("application/rss+xml", rss.contentType)
        assertEquals(server.url("/rss").toString(), rss.finalUrl)
        assertEquals(listOf("127.0.0.1"), rss.resolvedAddresses)
        // A feed still counts here in three other forms: an Atom type that carries a charset
        // parameter, a JSON body naming a JSON Feed version, and text/xml whose body starts with a
        // byte-order mark before the XML declaration.
        for (path in listOf("/atom", "/json", "/xml")) {
            assertEquals(FeedUrlCheckStatus.FEED_RESPONSE, check(server.url(path)).status, path)
        }
        // JSON that has items but no version string is not taken for a feed.
        assertEquals(FeedUrlCheckStatus.UNRECOGNIZED_CONTENT, check(server.url("/data")).status)
    }

    @Test
    fun `a page lists its alternate links of feed types`() {
        // Only links whose rel contains alternate, in any case and among other tokens, and whose
        // type is a feed type are kept, so the HTML alternate and the stylesheet drop out.
        // Relative hrefs resolve against the page URL: "atom.xml" under /blog/ becomes
        // /blog/atom.xml, while "/rss.xml" stays at the root.
        val server = site(
            "/blog/" to ok(
                "text/html",
                """<html><head>
                <link rel="alternate" type="application/rss+xml" href="/rss.xml">
                <link rel="Alternate feed" type="application/atom+xml" href="atom.xml">
                <link rel="alternate" type="text/html" href="/fr/">
                <link rel="stylesheet" type="application/rss+xml" href="/style">
                </head></html>""",
            ),
        )
        val result = check(server.url("/blog/"))
        assertEquals(FeedUrlCheckStatus.WEBSITE_WITH_FEEDS, result.status)
        assertEquals(
            listOf(server.url("/rss.xml").toString(), server.url("/blog/atom.xml").toString()),
            result.discoveredFeeds,
        )
    }

    @Test
    fun `feeds nearby come from the root page, else from the first common path serving one`() {
        // The root advertises /news with unquoted attributes, and /feed also serves a feed; only
        // /news is expected, so a link advertised on the root page wins over probing common paths.
        val advertised = site(
            "/" to ok("text/html", "<link rel=alternate type=application/rss+xml href=/news>"),
            "/feed" to ok("application/rss+xml", "<rss/>"),
            "/about" to ok("text/html", "<!doctype html><p>About</p>"),
        )
        for (path in listOf("/missing", "/about")) {
            val nearby = check(advertised.url(path)).nearbyFeeds
            assertEquals(listOf(advertised.url("/news").toString()), nearby, path)
        }

        // This root page advertises nothing, so common paths are probed. /feed.xml is listed
        // despite its text/plain type because its body is RSS, and /rss.xml is absent from the
        // expected list, which holds a single entry.
        val common = site(
            "/" to ok("text/html", "<html></html>"),
            "/feed.xml" to ok("text/plain", "<rss version=\"2.0\"></rss>"),
            "/rss.xml" to ok("application/rss+xml", "<rss/>"),
            "/notes.txt" to ok("text/plain", "notes"),
            "/private" to MockResponse().setResponseCode(403),
        )
        // Nearby feeds are searched even though the checked page itself is unrecognised plain
        // text.
        val result = check(common.url("/notes.txt"))
        assertEquals(FeedUrlCheckStatus.UNRECOGNIZED_CONTENT, result.status)
        assertEquals(listOf(common.url("/feed.xml").toString()), result.nearbyFeeds)
        // Refusals other than a missing path or method are not searched further.
        assertEquals(emptyList<String>(), check(common.url("/private")).nearbyFeeds)
    }

    @Test
    fun `HTTP refusals are classified, also when the caller's client throws them`() {
        val server = site(
            "/401" to MockResponse().setResponseCode(401)
                .setHeader("WWW-Authenticate", "Basic realm=\"feeds\""),
            "/403" to MockResponse().setResponseCode(403),
            "/405" to MockResponse().setResponseCode(405).setHeader("Allow", "POST"),
            "/410" to MockResponse().setResponseCode(410),
            "/500" to MockResponse().setResponseCode(500),
        )
        // 410 maps to NOT_FOUND just like 404, and 500 falls through to HTTP_ERROR; /404 has no
        // route, so the dispatcher default supplies it.
        val expected = mapOf(
            "/401" to FeedUrlCheckStatus.AUTH_REQUIRED,
            "/403" to FeedUrlCheckStatus.FORBIDDEN,
            "/404" to FeedUrlCheckStatus.NOT_FOUND,
            "/405" to FeedUrlCheckStatus.METHOD_NOT_ALLOWED,
            "/410" to FeedUrlCheckStatus.NOT_FOUND,
            "/500" to FeedUrlCheckStatus.HTTP_ERROR,
        )
        for ((path, status) in expected) {
            val result = check(server.url(path))
            assertEquals(status, result.status, path)
            // The expected code is the path without its slash, e.g. "/405" gives 405.
            assertEquals(path.drop(1).toInt(), result.httpCode, path)
        }
        assertEquals("POST", check(server.url("/405")).allowedMethods)

        // This interceptor throws StatusException for every non-2xx answer, so the checker has to
        // take the response out of the exception to still classify 401 and read the scheme from
        // WWW-Authenticate.
        val throwing = client.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if (!it.isSuccessful) throw StatusException(it) }
        }.build()
        val result = check(server.url("/401"), with = throwing)
        assertEquals(FeedUrlCheckStatus.AUTH_REQUIRED, result.status)
        assertEquals("Basic", result.authScheme)
    }

    @Test
    fun `network failures name the step that failed`() {
        assertEquals(FeedUrlCheckStatus.INVALID_URL, check("http://").status)
        assertEquals(FeedUrlCheckStatus.DNS_FAILED, check("https://feeds.invalid/").status)

        // Binding a free port and closing it at the end of use leaves a port with no listener, so
        // a connection to it is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // Without a scheme the URL is tried as https.
        val refused = check("127.0.0.1:$closedPort/feed")
        assertEquals(FeedUrlCheckStatus.CONNECTION_REFUSED, refused.status)
        assertEquals(true, refused.isHttps)

        val server = site(
            "/silent" to MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE),
            "/dropped" to ok("application/rss+xml", "<rss>".repeat(10_000))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY),
        )
        // NO_RESPONSE keeps the connection open without replying, so the read timeout fires; the
        // dropped body of 50,000 bytes is cut off mid-transfer instead.
        assertEquals(FeedUrlCheckStatus.TIMEOUT, check(server.url("/silent")).status)
        val dropped = check(server.url("/dropped"))
        assertEquals(FeedUrlCheckStatus.NETWORK_ERROR, dropped.status)
        assertNotNull(dropped.detail)
    }

    @Test
    fun `TLS failures name the certificate problem`() {
        // The TLS client trusts only this authority, so a certificate it did not sign fails as
        // untrusted.
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val trusted = HandshakeCertificates.Builder()
            .addTrustedCertificate(authority.certificate)
            .build()
        val tlsClient = client.newBuilder()
            .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager)
            .build()
        val day = TimeUnit.DAYS.toMillis(1)
        val now = System.currentTimeMillis()

        // By default a certificate is valid for localhost from one day ago to one day ahead; each
        // case changes a single property.
        fun certificate(host: String = "localhost", from: Long = now - day, to: Long = now + day) =
            HeldCertificate.Builder().addSubjectAlternativeName(host).validityInterval(from, to)
        val expected = mapOf(
            certificate() to TlsProblem.UNTRUSTED,
            // A valid certificate shows the client trusts the authority.
            certificate().signedBy(authority) to null,
            certificate(from = now - 2 * day, to = now - day).signedBy(authority)
                to TlsProblem.EXPIRED,
            certificate(from = now + day, to = now + 2 * day).signedBy(authority)
                to TlsProblem.NOT_YET_VALID,
            certificate(host = "feeds.example").signedBy(authority) to TlsProblem.HOSTNAME_MISMATCH,
        )
        // Each certificate gets its own server, since a server serves one held certificate.
        for ((held, problem) in expected) {
            val server = site("/" to ok("application/rss+xml", "<rss/>"))
            val serving = HandshakeCertificates.Builder().heldCertificate(held.build()).build()
            server.useHttps(serving.sslSocketFactory(), false)
            val result = check("https://localhost:${server.port}/", with = tlsClient)
            assertEquals(problem, result.tlsProblem)
            // The status is FEED_RESPONSE exactly when no TLS problem is expected, and an
            // HTTPS-only server never counts as plain HTTP.
            assertEquals(problem == null, result.status == FeedUrlCheckStatus.FEED_RESPONSE)
            assertEquals(false, result.plainHttpAvailable)
        }

        // A plain-HTTP server answers whatever it is sent, a TLS hello included, with 400.
        ServerSocket(0, 10, InetAddress.getByName("127.0.0.1")).use { plain ->
            thread(isDaemon = true) {
                // The loop keeps accepting until use closes the socket; runCatching absorbs the
                // exception that accept then throws.
                while (!plain.isClosed) runCatching {
                    plain.accept().use {
                        // One read of up to 8192 bytes takes in the client hello, and the fixed
                        // 400 reply is plaintext where TLS is expected.
                        it.getInputStream().read(ByteArray(8192))
                        val answer = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n"
                        it.getOutputStream().write(answer.toByteArray())
                    }
                }
            }
            // That plaintext reply makes the handshake fail as PROTOCOL, and plainHttpAvailable
            // shows the checker found plain HTTP on the same port.
            val result = check("https://localhost:${plain.localPort}/", with = tlsClient)
            assertEquals(FeedUrlCheckStatus.TLS_FAILED, result.status)
            assertEquals(TlsProblem.PROTOCOL, result.tlsProblem)
            assertEquals(true, result.plainHttpAvailable)
        }
    }

    @Test
    fun `caller headers reach the server and are reported`() {
        // The server compares this value verbatim and otherwise returns null, which becomes 404.
        val authorization = "Basic dXNlcjpwYXNz"
        val server = site {
            if (it.getHeader("Authorization") != authorization) null
            else ok("application/atom+xml", "<feed/>")
        }
        val signedIn = check(server.url("/"), headersOf("Authorization", authorization))
        assertEquals(FeedUrlCheckStatus.FEED_RESPONSE, signedIn.status)
        // credentialsSent is true only when the caller's headers carry Authorization; the
        // anonymous check below reports false.
        assertEquals(true, signedIn.credentialsSent)
        val anonymous = check(server.url("/"))
        assertEquals(FeedUrlCheckStatus.NOT_FOUND, anonymous.status)
        assertEquals(false, anonymous.credentialsSent)
    }
}

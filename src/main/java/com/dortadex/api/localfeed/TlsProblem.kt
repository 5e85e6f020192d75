package com.dortadex.api.localfeed

/** Why a TLS handshake failed; see [FeedUrlCheckResult.tlsProblem]. */
enum class TlsProblem {
    HOSTNAME_MISMATCH,
    EXPIRED,
    NOT_YET_VALID,
    UNTRUSTED,
    PROTOCOL,
    OTHER,
}

package com.dortadex.api.localfeed

import java.io.IOException

import okhttp3.Response

/**
 * Thrown through `execute()` by a caller's own OkHttp interceptor for a non-2xx answer.
 *
 * @param response the answer; whoever catches this closes it.
 */
class StatusException(val response: Response) : IOException("HTTP ${response.code}")

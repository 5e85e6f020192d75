package example

import com.dortadex.api.localfeed.FeedUrlChecker
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import okhttp3.OkHttpClient

/**
 * Example: checks each URL argument and prints one result a line.
 *
 * Usage: `URL... [-H 'Name: value']...`; the headers are sent with every URL.
 */
fun main(args: Array<String>) {
    val urls = mutableListOf<String>()
    val headers = Headers.Builder()
    var index = 0
    while (index < args.size) {
        if (args[index] == "-H" && index + 1 < args.size) {
            headers.add(args[index + 1])
            index += 2
        } else {
            urls += args[index++]
        }
    }
    val checker = FeedUrlChecker(OkHttpClient())
    runBlocking {
        for (url in urls) {
            println(checker.check(url, headers.build().takeIf { it.size > 0 }))
        }
    }
}

/*
 * Downloads the body of a URL as text using HttpURLConnection. It returns a FetchResult that holds
 * either the text or the exception, so callers never see the failure thrown. Companion helpers add
 * query separators to a URL being built and look up parameters in it.
 */
package app.geo

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class TextFetcher {

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects. enc is the charset name
     * handed to InputStreamReader.
     */
    fun fetch(query: String, connectionTimeOut: Int = 5000, readTimeOut: Int = 5000,
              enc: String = "utf8"): FetchResult {
        try {
            val url = URL(query)

            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = connectionTimeOut
            connection.readTimeout = readTimeOut

            // Getting the input stream opens the request. For an HTTP error status it throws, and
            // that ends in the catch.
            val inputStream = connection.inputStream
            BufferedReader(InputStreamReader(inputStream, enc)).use {
                return FetchResult(it.readText())
            }
        } catch (e: Exception) {
			// Any exception is logged and then returned inside the result: a malformed URL, a
			// timeout or an unknown charset.
			AppLog.logErrorTag(e)
            return FetchResult(e)
        }
    }

    /**
     * Exactly one of result or exception is set, depending on which constructor built the object.
     */
    class FetchResult {
        private var status = -1

        var exception: Exception? = null
            private set

        var result: String? = null
            private set

        constructor(result: String) {
            this.result = result
        }

        constructor(exception: Exception) {
            this.exception = exception
        }
    }

    companion object helper {
        fun appendSeparator(sb: StringBuilder) = appendQuerySeparator(sb)

        fun hasParam(url: String, param: String): Boolean = containsParam(url, param)

        /**
         * Adds "?" when the URL has no query yet and "&" when it already has one. It adds nothing
         * when the URL already ends with either; for example, "a?b=1" gets "&".
         */
        fun appendQuerySeparator(sb: StringBuilder) {
            val url = sb.toString()
            if (!url.endsWith("?") && !url.endsWith("&")) {
                if (url.contains("?") || url.contains("&")) {
                    sb.append("&")
                } else {
                    sb.append("?")
                }
            }
        }

        /**
         * Ignores case and matches only when param directly follows "?" or "&"; for example,
         * "x?Key=1" contains "key".
         */
        fun containsParam(url: String, param: String): Boolean {
            val urlLower = url.lowercase(Locale.ROOT)
            val paramLower = param.lowercase(Locale.ROOT)

            return urlLower.contains("&" + paramLower) || urlLower.contains("?" + paramLower)
        }
    }
}

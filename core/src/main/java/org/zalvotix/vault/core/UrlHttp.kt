package org.zalvotix.vault.core

import java.net.HttpURLConnection
import java.net.URL

/**
 * The real [Http], built on [HttpURLConnection].
 *
 * `HttpURLConnection` has no default timeout - zero means "wait for ever" - so
 * every connection gets one. Non-positive values fall back to [CONNECT_MS] and
 * [READ_MS]. [PROBE_CONNECT_MS] and [PROBE_READ_MS] are shorter values for probes.
 */
open class UrlHttp(
    private val connectMs: Int = CONNECT_MS,
    private val readMs: Int = READ_MS,
) : Http {
    override fun request(
        method: String,
        url: String,
        body: String?,
        headers: Map<String, String>,
        form: Boolean,
    ): Reply {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            prepare(c)
            c.requestMethod = method
            c.connectTimeout = connectMs.takeIf { it > 0 } ?: CONNECT_MS
            c.readTimeout = readMs.takeIf { it > 0 } ?: READ_MS
            c.setRequestProperty("Accept", "application/json")
            // Caller headers are set after Accept, so they can replace it.
            for ((k, v) in headers) c.setRequestProperty(k, v)
            if (body != null) {
                c.doOutput = true
                // Set after the caller headers, so it overrides any Content-Type they gave
                // whenever there is a body.
                c.setRequestProperty(
                    "Content-Type",
                    if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8",
                )
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // inputStream throws on error codes, so those read errorStream instead; when that is
            // null the body is empty.
            val text = (if (code in 200..399) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return Reply(code, text)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            c.disconnect()
        }
    }

    /** Sets up the connection before it is used (TLS, for [PinnedHttp]). */
    protected open fun prepare(c: HttpURLConnection) {}

    companion object {
        /** How long connecting may take before it is treated as a dropped link. */
        const val CONNECT_MS = 5_000

        /** How long the server may stay silent once connected. */
        const val READ_MS = 30_000

        /** Short connect timeout for probes. */
        const val PROBE_CONNECT_MS = 3_000

        /** Short read timeout for probes. */
        const val PROBE_READ_MS = 4_000
    }
}

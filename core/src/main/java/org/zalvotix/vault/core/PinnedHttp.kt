package org.zalvotix.vault.core

import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * An [Http] that only talks to the server whose TLS certificate has the SHA-256 [sha] (hex, colons
 * allowed). A different certificate throws [CertificateMismatch]. With [pinOnly] the pin alone is
 * trusted, so a self-signed certificate and any host name pass; without it the certificate must
 * also pass the system's checks. [machineRoutes] keeps the client to the machine relay's paths.
 */
class PinnedHttp(
    sha: String,
    private val pinOnly: Boolean = true,
    private val connectMs: Int = UrlHttp.CONNECT_MS,
    private val readMs: Int = UrlHttp.READ_MS,
    private val machineRoutes: Boolean = false,
) : Http {
    private val pin = sha.replace(":", "").lowercase()

    constructor(sha: String, allowSelfSigned: Boolean, connectTimeoutMs: Int = UrlHttp.CONNECT_MS, readTimeoutMs: Int = UrlHttp.READ_MS) :
        this(sha, pinOnly = allowSelfSigned, connectMs = connectTimeoutMs, readMs = readTimeoutMs)
    constructor(link: BackupLink) : this(link.certSha256)
    constructor(ep: CopyEndpoint) : this(ep.certSha256, connectMs = 3000, readMs = 3000)

    /** The same pin with the short probe timeouts. */
    fun forProbe() = PinnedHttp(pin, pinOnly, UrlHttp.PROBE_CONNECT_MS, UrlHttp.PROBE_READ_MS, machineRoutes)

    override fun request(method: String, url: String, body: String?, headers: Map<String, String>, form: Boolean): Reply {
        val u = URL(url)
        if (u.protocol != "https") throw IOException("a pinned server is reached over https only")
        if (machineRoutes && !u.path.startsWith("/lp/app/v1/machine/")) throw IOException("not a machine route: ${u.path}")
        val trust = Trust()
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        val http = object : UrlHttp(connectMs, readMs) {
            override fun prepare(c: java.net.HttpURLConnection) {
                c as HttpsURLConnection
                c.sslSocketFactory = ctx.socketFactory
                if (pinOnly) c.setHostnameVerifier { _, _ -> true }
            }
        }
        try {
            return http.request(method, url, body, headers, form)
        } catch (e: SSLException) {
            trust.wrong?.let { throw CertificateMismatch("The server's certificate is $it, not the pinned $pin.") }
            throw e
        }
    }

    private inner class Trust : X509TrustManager {
        var wrong: String? = null
        private val system = if (pinOnly) null else TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val got = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
            if (got != pin) { wrong = got; throw CertificateException("certificate not pinned") }
            system?.checkServerTrusted(chain, authType)
        }
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("client side")
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}

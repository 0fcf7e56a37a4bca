package org.zalvotix.vault.core

import java.io.IOException
import java.net.ConnectException

/**
 * The vault-copy transport: ask a device to refresh, and poll it for status.
 */
class VaultCopyClient(private val http: Http) {

    /** True when the refresh was accepted or is already rate-limited (429). */
    fun refresh(ep: CopyEndpoint): Boolean = try {
        // Any exception, a certificate error included, yields false instead of propagating.
        http.request("POST", ep.base + "/.vault-copy/refresh", body = "{}").let { it.ok || it.code == 429 }
    } catch (e: Exception) {
        false
    }

    fun status(ep: CopyEndpoint): CopyStatusResult = try {
        val r = http.request("GET", ep.base + "/.vault-copy/status", headers = mapOf("Accept" to "application/json"))
        // A successful reply whose body does not parse is also Unusable, with its code.
        if (!r.ok) CopyStatusResult.Unusable(r.code)
        else CopyStatus.parse(r.body)?.let { CopyStatusResult.Ok(it) }
            ?: CopyStatusResult.Unusable(r.code)
    } catch (e: CertificateMismatch) {
        CopyStatusResult.WrongCertificate
    } catch (e: ConnectException) {
        // "Connection refused" = host up but nothing listening, a different problem
        // from "no route / timed out".
        if (e.message?.contains("refused", ignoreCase = true) == true) CopyStatusResult.Refused
        else CopyStatusResult.Unreachable
    } catch (e: IOException) {
        // Any other I/O failure, a timeout included, counts as Unreachable.
        CopyStatusResult.Unreachable
    }
}

package org.zalvotix.vault.core

/**
 * Where a backup box listens, and the proof of which box that is.
 * [certSha256] is a SHA-256 fingerprint as 64 hex characters; colons are
 * ignored and case is normalized when checking.
 *
 * [backupName] is the name the box writes its backup under.
 *
 * [id] identifies this endpoint to the box; empty when none was given.
 *
 * [app] names the server software behind the endpoint.
 */
data class CopyEndpoint(
    val address: String,
    val port: Int,
    val certSha256: String,
    val backupName: String = "LibreBackup",
    val id: String = "",
    val app: String = "elberia",
) {
    val base: String
        get() {
            // IPv6 literals need brackets in a URL.
            val host = if (':' in address && !address.startsWith("[")) "[$address]" else address
            return "https://$host:$port"
        }

    /**
     * Every identity field, not just the address: two endpoints with the
     * same [base] can still be different entries.
     */
    internal fun sortKey(): String =
        "$address:$port:$certSha256:$backupName:$id:$app"

    /**
     * Colons and case are tolerated here, but surrounding spaces are not; of() trims before
     * checking.
     */
    val valid: Boolean
        get() = address.isNotBlank() &&
            port in 1..65535 &&
            certSha256.replace(":", "").lowercase() matches Regex("[0-9a-f]{64}")

    companion object {
        /**
         * Normalizes and checks. Returns null when the address is blank, the
         * port is out of range or the fingerprint is not a SHA-256.
         */
        fun of(
            address: String?,
            port: Int,
            certSha256: String?,
            backupName: String,
            id: String = "",
            app: String = "elberia",
        ): CopyEndpoint? {
            // A null address or fingerprint becomes empty and then fails the check; a blank app
            // falls back to elberia.
            val ep = CopyEndpoint(
                address = (address ?: "").trim(),
                port = port,
                certSha256 = (certSha256 ?: "").replace(":", "").trim().lowercase(),
                backupName = backupName,
                id = id,
                app = app.ifBlank { "elberia" },
            )
            // Callers never get an invalid endpoint from here, only null.
            return ep.takeIf { it.valid }
        }

        /** Which app an account e-mail belongs to. */
        fun appOf(email: String): String =
            if (email.equals("vault@elberia.invalid", ignoreCase = true)) "elberia" else "vaultwarden"
    }
}

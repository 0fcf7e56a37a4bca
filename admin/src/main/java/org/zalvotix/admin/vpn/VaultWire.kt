package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One JSON object a line: the fields left at their defaults are not written, and unknown ones are skipped. */
internal val wire = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false; coerceInputValues = true }

/** control.sock: the request's `json` is a [VaultRequest], the answer line a [VaultReply]. */
object VaultWire {
    fun reply(r: VaultReply): String = wire.encodeToString(VaultReply.serializer(), r)

    /** Null when [json] is missing or isn't a request object. */
    fun parseRequest(json: String?): VaultRequest? =
        json?.takeIf { it.isNotBlank() }?.let { runCatching { wire.decodeFromString(VaultRequest.serializer(), it) }.getOrNull() }
}

object VaultControl {
    /** Sign-in names for a page, one login with its secret, and its current code. */
    val WEB_METHODS = setOf("weblogin", "webfill", "webcode")
}

@Serializable
class VaultRequest(
    val serverId: String = "",
    val account: String = "",
    val task: String = "",
    val site: String = "",
    val loginId: String = "",
    val username: String = "",
    val ids: List<String> = emptyList(),
    val records: List<VaultRecord> = emptyList(),
    val privateHosts: List<String> = emptyList(),
    val edition: EditionWire? = null,
)

@Serializable
class VaultReply(
    val ok: Boolean,
    val error: String? = null,
    val state: String? = null,
    val token: String? = null,
    val hasVault: Boolean? = null,
    val unlocked: Boolean? = null,
    val ready: Boolean? = null,
    val version: String? = null,
    val rev: String? = null,
    val servers: List<VaultServer>? = null,
    val password: String? = null,
    val changes: List<VaultChange>? = null,
    val held: List<String>? = null,
    val saved: Boolean? = null,
    val description: String? = null,
    val logins: List<VaultWebLogin>? = null,
    val totp: String? = null,
    val totpWindow: Int? = null,
)

/** One secret to save: [kind] is password, code, disk, root, key, company, login or totp. */
@Serializable
class VaultRecord(val kind: String, val value: String, val label: String = "")

@Serializable
class VaultServer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val hostKeys: List<String>,
    /** Follows the shared password (not one of its own). */
    val sharesPassword: Boolean,
)

/** The latest change of one kind: when, by whom ("tool", "app" or "elsewhere") and which tool. */
@Serializable
class VaultChange(val kind: String, val at: String, val by: String, val who: String)

@Serializable
class VaultWebLogin(val id: String, val name: String, val username: String, val secret: String, val hasCode: Boolean)

/** The card another edition of the app carries in its request: its name, and whether the owner may be asked. */
@Serializable
class EditionWire(val name: String? = null, val ask: Boolean = false) {
    companion object {
        fun parse(json: String?): EditionWire? = VaultWire.parseRequest(json)?.edition
    }
}

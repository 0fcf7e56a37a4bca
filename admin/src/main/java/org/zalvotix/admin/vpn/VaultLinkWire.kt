package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * vaultlink.sock (the ZalvoTix app and its editions) and lpnet.sock (LibreVPN): the request's
 * `json` is a [VaultLinkRequest], the answer line a [VaultLinkReply].
 */
object VaultLinkWire {
    fun request(r: VaultLinkRequest): String = wire.encodeToString(VaultLinkRequest.serializer(), r)

    /** Null when [line] is missing or isn't a reply object. */
    fun parseReply(line: String?): VaultLinkReply? =
        line?.takeIf { it.isNotBlank() }?.let { runCatching { wire.decodeFromString(VaultLinkReply.serializer(), it) }.getOrNull() }
}

@Serializable
class VaultLinkRequest(
    val serverId: String = "",
    val signupToken: String = "",
    val action: String = "",
    val publicKey: String = "",
    val deviceLabel: String = "",
    val keyringOp: String = "",
    val keyringText: String = "",
    val keyringReplaces: String = "",
    val find: String = "",
    val emails: List<String> = emptyList(),
    val method: String = "",
    val path: String = "",
    val body: String = "",
)

@Serializable
class VaultLinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val locked: Boolean = false,
    val autoVaults: Boolean = true,
    val servers: List<VaultLinkServer>? = null,
    /** backup: the LibreBackup link offered, its name, where it comes from and the device holding it. */
    val link: String? = null,
    val backupName: String? = null,
    val source: String? = null,
    val deviceName: String? = null,
    /** copy: the copy endpoint the app set up. */
    val address: String? = null,
    val port: Int = 0,
    val certSha256: String? = null,
    val where: WhereReply? = null,
    val keyring: Keyring? = null,
    val machines: Machines? = null,
    val people: People? = null,
) {
    /** The Keyring kept on a server: [text] is sealed, [hash] names that version. */
    @Serializable
    class Keyring(
        val kept: Boolean = false,
        val conflict: Boolean = false,
        val text: String? = null,
        val hash: String? = null,
        val at: String? = null,
    )

    /** The machine relay's HTTP answer, passed through. */
    @Serializable
    class Machines(val status: Int = 0, val body: String = "")

    /** A server's people: you, the one [found] by the search, and those asked for by email. */
    @Serializable
    class People(val me: LinkPerson? = null, val found: LinkPerson? = null, val people: List<LinkPerson> = emptyList())
}

@Serializable
class LinkPerson(val email: String = "", val name: String = "")

/** A server the ZalvoTix app knows, as it lists it to this vault. */
@Serializable
data class VaultLinkServer(
    val id: String,
    val name: String = "",
    /** The server's own id, and the ids it had before. */
    val serverId: String? = null,
    val formerIds: List<String> = emptyList(),
    /** The SSH side: host, port, user and the host keys to pin. */
    val address: String = "",
    val port: Int = 22,
    val user: String = "",
    val hostKeys: List<String> = emptyList(),
    /** The vault on it: its address, account and certificate pin. */
    val vaultUrl: String = "",
    val vaultEmail: String = "",
    val accountEmail: String = "",
    val vaultCertSha256: String = "",
    /**
     * Empty for the owner's vault; set for a member's own vault: "ready" once made, "resetting"
     * while the owner resets it, "none" when the member opted out. [resetAsked]: its owner was
     * asked for that reset.
     */
    val memberVault: String = "",
    val resetAsked: Boolean = false,
    /** The account this person is asked to move the server's keys into; empty for none. */
    val joinEmail: String = "",
    val owned: Boolean = false,
    /** Whether this person keeps a Keyring on it (a member's own), whether one is there now, and whether the app has looked. */
    val ownKeyring: Boolean = false,
    val keyringKept: Boolean = false,
    val keyringChecked: Boolean = false,
    /** "on" while the app keeps a copy of the vault, and the standby servers holding it. */
    val vaultCopy: String = "",
    val standbys: List<VaultLinkStandby> = emptyList(),
)

@Serializable
data class VaultLinkStandby(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val port: Int = 0,
    val certSha256: String = "",
    val app: String = "",
    val order: Int = 0,
)

/** Where this device reaches a server: [known] is false when the answering side has never heard of it. */
@Serializable
class WhereReply(
    val known: Boolean = false,
    val name: String = "",
    val vaultUrl: String = "",
    val addresses: List<String> = emptyList(),
    val ways: List<WhereWay> = emptyList(),
)

/** One address a machine can pair through, with the certificate fingerprint to pin. */
@Serializable
class WhereWay(val url: String, val pin: String = "")

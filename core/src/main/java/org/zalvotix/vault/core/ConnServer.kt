package org.zalvotix.vault.core

data class ConnServer(
    val id: String,
    val name: String,                        // what the user sees
    val addresses: List<String>,             // endpoints, first one is used for the config
    val email: String = "vault@elberia.invalid",
    val password: String? = null,
    val next: String? = null,                // waiting change, see ChangeAll
    val separate: Boolean = false,           // own password, left out of ChangeAll.run
    val at: Long = 0,
    val copies: List<CopyEndpoint> = emptyList(),
    val linkId: String? = null,
    /** pinned server certificate (empty: none). */
    val cert: String = "",
    /** session id. */
    val sid: String? = null,
    /** a bare row; without addresses it is unplaced. */
    val bare: Boolean = false,
) {
    /** a bare row without addresses. */
    val unplaced: Boolean get() = bare && addresses.isEmpty()

    /** the first copy. */
    val vaultCopy: CopyEndpoint? get() = copies.firstOrNull()
    /** copies on the same app as the email. */
    fun standbysForAccount(): List<CopyEndpoint> =
        copies.filter { it.app == CopyEndpoint.appOf(email) }

    /** server config from the first address and the matching standbys. */
    fun config(): ServerConfig = ServerConfig(
        id,
        name,
        addresses.firstOrNull() ?: "",
        email,
        standbysForAccount(),
        cert,
    )

    /** canonical sort string built from the fields. */
    internal fun sortKey(): String = listOf<Any?>(
        name, email, addresses.joinToString(","), password, next,
        separate, copies.joinToString(";") { it.sortKey() }, linkId, cert
    ).joinToString("\u0001")

    /**
     * Prints only id and name, so password, next, cert and sid stay out of string output.
     */
    override fun toString(): String = "ConnServer($id, $name)"
}

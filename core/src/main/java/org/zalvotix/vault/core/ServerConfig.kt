package org.zalvotix.vault.core

/**
 * Only id, name and address are required; the rest default.
 */
data class ServerConfig(
    val id: String,
    val name: String,
    val address: String,
    val email: String = DEFAULT_EMAIL,
    /** Standby points. */
    val standbys: List<CopyEndpoint> = emptyList(),
    /** sha256 of the point's certificate; an empty string if none is set. */
    val certSha256: String = "",
)

package org.zalvotix.vault.core

/**
 * Only id, name and address are required; the rest default.
 */
data class ServerConfig(
    val id: String,
    val name: String,
    val address: String,
    val email: String = DEFAULT_EMAIL,
    /** Запасные точки. */
    val standbys: List<CopyEndpoint> = emptyList(),
    /** sha256 сертификата точки; пустая строка, если он не задан. */
    val certSha256: String = "",
)

package org.zalvotix.vault.core

/** servers, removed entries and the recovery wrap. */
data class ConnectorData(
    val servers: List<ConnServer> = emptyList(),   // user order
    val gone: Map<String, Long> = emptyMap(),
    val recovery: RecoveryWrap? = null,
)

package org.zalvotix.vault.core

/**
 * Общий блокнот.
 */
data class SharedFolder(
    val id: String,
    val shareId: String,
    val name: String,
    val readOnly: Boolean = false,
)

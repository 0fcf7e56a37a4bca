package org.zalvotix.vault.core

/**
 * A shared folder.
 */
data class SharedFolder(
    val id: String,
    val shareId: String,
    val name: String,
    val readOnly: Boolean = false,
)

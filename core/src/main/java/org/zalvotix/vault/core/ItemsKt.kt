@file:JvmName("ItemsKt")

package org.zalvotix.vault.core

/** The newest take of the same thing - local copies first, then the highest revision. */
fun Iterable<VaultItem>.newest(): VaultItem? =
    maxWithOrNull(compareBy({ it.isLocal }, { it.revision }))

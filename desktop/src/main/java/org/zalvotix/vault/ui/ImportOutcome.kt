package org.zalvotix.vault.ui

/** Итог импорта. */
class ImportOutcome(
    val added: Int,
    val already: Int,
    val refiled: Int,
    val noFolder: Int,
)

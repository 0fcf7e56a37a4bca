package org.zalvotix.vault.ui

/** The result of an import. */
class ImportOutcome(
    val added: Int,
    val already: Int,
    val refiled: Int,
    val noFolder: Int,
)

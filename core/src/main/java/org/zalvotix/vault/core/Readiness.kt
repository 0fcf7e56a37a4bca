package org.zalvotix.vault.core

/** One answer to "have my files arrived yet?". */
object Readiness {
    /**
     * What each vault is still waiting on, one line each — empty when there is nothing more to wait for.
     */
    fun pending(rows: List<ListedVault>): List<String> = rows.mapNotNull { row ->
        when {
            // Checks run in this order, so each vault reports only its earliest unmet step.
            !row.entryFound -> "${row.server}: not linked to the Keyring yet"
            !row.placed -> "${row.server}: not here yet"
            !row.open -> "${row.server}: not open yet"
            else -> null
        }
    }
}

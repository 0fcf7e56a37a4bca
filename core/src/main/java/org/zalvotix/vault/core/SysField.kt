package org.zalvotix.vault.core

/** Core keys stored on sys items. */
object SysField {
    const val REF = "lv-ref"
    const val GROUP = "lv-group"
    const val STATUS = "lv-status"
    const val TIDY = "lv-tidy"
    const val WAS = "lv-was"

    /**
     * None of these keys overlaps the core keys above.
     */
    val MODELLED = setOf("lv-kind", "lv-account", "lv-uri", "lv-user", "lv-notes")
}

package org.zalvotix.vault.core

/** What a sync did. */
class SyncReport(val sent: Int = 0, val serverWon: List<String> = emptyList())

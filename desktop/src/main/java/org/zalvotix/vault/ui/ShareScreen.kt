package org.zalvotix.vault.ui

/** Share detail. */
class ShareScreen(val id: String, val shareId: String) : Screen()

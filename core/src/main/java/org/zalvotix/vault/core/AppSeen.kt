package org.zalvotix.vault.core

/** An account as an app (the ZalvoTix app, or [source]) reported it, to be folded into its place. */
class AppSeen(
    val sid: String?,
    val name: String,
    val address: String?,
    val email: String = DEFAULT_EMAIL,
    val cert: String = "",
    val owned: Boolean = false,
    val kept: Boolean = false,
    val source: String = "app",
)

package org.zalvotix.vault.ui

/** Shares list for one server. */
class SharingScreen(val id: String) : Screen()

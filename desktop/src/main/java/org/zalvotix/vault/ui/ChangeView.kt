package org.zalvotix.vault.ui

/** The dialog's state: intent before the fact, progress during, summary after. */
enum class ChangeView { PRE, RUNNING, DONE }

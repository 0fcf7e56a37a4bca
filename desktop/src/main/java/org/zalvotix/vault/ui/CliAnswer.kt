package org.zalvotix.vault.ui

/** Answers to a CLI access request. */
enum class CliAnswer { DENY, ONCE, TEN_MINUTES }

package org.zalvotix.vault.core

/** An account's e-mail address and display name. */
data class Who(val email: String, val name: String)

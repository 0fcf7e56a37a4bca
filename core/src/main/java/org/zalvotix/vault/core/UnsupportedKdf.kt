package org.zalvotix.vault.core

/** Thrown when the account's KDF settings are not supported. */
class UnsupportedKdf(val why: String) : Exception(why)

package org.zalvotix.vault.core

/** One listed server vault and its flags. */
class ListedVault(val server: String, val entryFound: Boolean, val placed: Boolean, val open: Boolean)

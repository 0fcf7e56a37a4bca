package org.zalvotix.vault.core

/** The removed name and, kept apart, the items that could still be seen. */
class Removed(val name: String, val couldSee: List<VaultItem>)

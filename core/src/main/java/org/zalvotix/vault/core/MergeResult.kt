package org.zalvotix.vault.core

/** What is left to add, and how many duplicates there were. */
class MergeResult(val toAdd: List<VaultItem>, val duplicates: Int)

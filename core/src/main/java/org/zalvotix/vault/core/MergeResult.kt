package org.zalvotix.vault.core

/** Lo que queda por agregar y cuántos duplicados hubo. */
class MergeResult(val toAdd: List<VaultItem>, val duplicates: Int)

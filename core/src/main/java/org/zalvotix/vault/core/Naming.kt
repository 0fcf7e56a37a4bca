package org.zalvotix.vault.core

/** A name for a reference, within a group. */
data class Naming(val ref: String, val group: SysGroup, val name: String)

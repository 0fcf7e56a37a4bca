package org.zalvotix.vault.core

/** Un nombre para una referencia, dentro de un grupo. */
data class Naming(val ref: String, val group: SysGroup, val name: String)

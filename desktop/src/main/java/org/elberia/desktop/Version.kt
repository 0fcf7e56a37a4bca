package org.elberia.desktop

/** The client version. */
const val ELBERIA_PC_VERSION = "0.1.78"

/** The vault version. */
const val VAULT_VERSION = "0.1.78"

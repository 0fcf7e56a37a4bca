package org.elberia.desktop

/** Версия клиента. */
const val ELBERIA_PC_VERSION = "0.1.78"

/** Версия хранилища (vault). */
const val VAULT_VERSION = "0.1.78"

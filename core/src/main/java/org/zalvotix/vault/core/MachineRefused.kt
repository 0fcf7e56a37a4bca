package org.zalvotix.vault.core

/** The machine relay said no; [code] is its reason word (removed, not_in_folder, expired, refused…). */
class MachineRefused(val code: String, message: String) : Exception(message)

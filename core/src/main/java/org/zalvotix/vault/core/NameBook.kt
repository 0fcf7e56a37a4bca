package org.zalvotix.vault.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Nombres por dirección de correo, sin distinguir mayúsculas.
 */
open class NameBook {
    private val names = ConcurrentHashMap<String, String>()

    open fun get(email: String): String? = names[email.lowercase()]

    open fun put(email: String, name: String) { names[email.lowercase()] = name }
}

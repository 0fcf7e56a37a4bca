/*
 * Maps lowercased email addresses to names, so lookups and stores ignore case.
 */
package org.zalvotix.vault.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Names by email address, case-insensitive.
 */
open class NameBook {
    private val names = ConcurrentHashMap<String, String>()

    open fun get(email: String): String? = names[email.lowercase()]

    /**
     * Putting again for the same address replaces the earlier name.
     */
    open fun put(email: String, name: String) { names[email.lowercase()] = name }
}

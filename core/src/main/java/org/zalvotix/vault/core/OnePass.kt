/*
 * Groups password-seal constants with a helper that normalizes a recovery code by parsing it and
 * formatting the result; unparseable text yields null.
 */
package org.zalvotix.vault.core

object OnePass {
    const val TAG = "lvpass"
    const val FILE = "password.seal"
    const val MIN_PASSWORD = 12
    const val MAX_PASSWORD = 128

    fun code(text: String): String? =
        Recovery.parse(text)?.let(Recovery::format)
}

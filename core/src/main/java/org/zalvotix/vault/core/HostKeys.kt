/*
 * Reduces host-key lines to "type base64" pairs from the first field with an ssh-, ecdsa- or sk-
 * prefix, dropping unmatched lines and duplicates.
 */
package org.zalvotix.vault.core

object HostKeys {
    fun normalise(lines: List<String>): List<String> =
        lines.mapNotNull { raw ->
            val f = raw.trim().split(Regex("\\s+"))
            val i = f.indexOfFirst {
                it.startsWith("ssh-") || it.startsWith("ecdsa-") || it.startsWith("sk-")
            }
            if (i >= 0 && i + 1 < f.size) "${f[i]} ${f[i + 1]}" else null
        }.distinct()
}

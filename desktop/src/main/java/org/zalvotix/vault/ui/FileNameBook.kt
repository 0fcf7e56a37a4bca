/*
 * Keeps address-to-name pairs in a local map and in the parent book, loads them from a
 * tab-separated file at construction, and rewrites that file when put changes a name; file errors
 * are ignored.
 */
package org.zalvotix.vault.ui

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.vault.core.NameBook

/**
 * A name book stored in a file as "address<TAB>name" lines.
 */
class FileNameBook(private val file: File) : NameBook() {

    private val kept = ConcurrentHashMap<String, String>()

    init {
        // Load the saved names back into memory.
        runCatching {
            if (file.isFile) file.readLines().forEach { l ->
                val p = l.split('\t', limit = 2)
                // Calls super.put so that loading never rewrites the file; lines without a tab are
                // skipped.
                if (p.size == 2) { kept[p[0]] = p[1]; super.put(p[0], p[1]) }
            }
        }
    }

    @Synchronized
    override fun put(email: String, name: String) {
        val e = email.lowercase().filterNot { it.isISOControl() }
        val n = name.filterNot { it.isISOControl() }.trim()
        // Returns early on an unchanged name, so the file is written only after a real change.
        if (kept[e] == n) return

        kept[e] = n
        super.put(e, n)
        runCatching {
            file.parentFile?.mkdirs()
            // Rewrites the whole file sorted by address, so the line order stays stable.
            file.writeText(kept.entries.sortedBy { it.key }
                .joinToString("") { "${it.key}\t${it.value}\n" })
        }
    }
}

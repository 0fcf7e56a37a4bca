package org.elberia.desktop

import java.io.File
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.ui.NeverHere

/** The never-here hosts persisted in a file, one host per line. Writes go through
 *  [PrivateFiles]; every read fails soft to the empty set, and write failures are ignored. */
class FileNeverHere(
    /** The backing file. */
    private val file: File,
) : NeverHere {

    /** The persisted hosts — trimmed, lowercased, blank lines ignored. A missing or unreadable
     *  file is the empty set. */
    private fun read(): Set<String> =
        runCatching { file.readLines().map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet() }
            .getOrElse { emptySet() }

    /**
     * Each call re-reads the file, so changes written since the last call are seen.
     */
    @Synchronized
    override fun has(host: String): Boolean = host.lowercase() in read()

    @Synchronized
    override fun all(): List<String> = read().sorted()

    @Synchronized
    override fun remove(host: String) {
        val h = host.trim().lowercase()
        val kept = read().filterNot { it == h }
        // Rewrites the whole file with the kept hosts, each newline-terminated. An empty list
        // leaves an empty file.
        runCatching { PrivateFiles.atomic(file, kept.joinToString("") { "$it\n" }) }
    }

    @Synchronized
    override fun add(host: String) {
        val h = host.trim().lowercase()
        // Blank and already-stored hosts are skipped, so each host is stored once.
        if (h.isEmpty() || h in read()) return
        runCatching { PrivateFiles.append(file, "$h\n") }
    }
}

package org.zalvotix.vault.ui

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.vault.core.NameBook

/**
 * Книга имён, которая хранится в файле строками «адрес<TAB>имя».
 */
class FileNameBook(private val file: File) : NameBook() {

    private val kept = ConcurrentHashMap<String, String>()

    init {
        // Загружаем сохранённые имена обратно в память.
        runCatching {
            if (file.isFile) file.readLines().forEach { l ->
                val p = l.split('\t', limit = 2)
                if (p.size == 2) { kept[p[0]] = p[1]; super.put(p[0], p[1]) }
            }
        }
    }

    @Synchronized
    override fun put(email: String, name: String) {
        // Tab and newline are control characters, so dropping them keeps each entry on one
        // tab-split line.
        val e = email.lowercase().filterNot { it.isISOControl() }
        val n = name.filterNot { it.isISOControl() }.trim()
        // Skips rewriting the file when nothing changed.
        if (kept[e] == n) return

        kept[e] = n
        super.put(e, n)
        runCatching {
            file.parentFile?.mkdirs()
            // The whole file is rewritten, sorted. A failed write leaves the entry in memory only.
            file.writeText(kept.entries.sortedBy { it.key }
                .joinToString("") { "${it.key}\t${it.value}\n" })
        }
    }
}

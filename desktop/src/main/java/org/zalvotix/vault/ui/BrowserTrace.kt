package org.zalvotix.vault.ui

import java.io.File
import java.time.LocalDateTime
import org.zalvotix.vault.core.PrivateFiles

/** Optional trace log for the browser bridge. Active only while [file] is
 * set; keeps the last 200 lines. Failures are silently ignored. */
object BrowserTrace {
    @Volatile var file: File? = null
    /** Appends one timestamped line with line breaks flattened, capped at
     * 1500 characters. No-op while [file] is null. */
    @Synchronized fun add(line: String) {
        val f = file ?: return
        runCatching {
            // Flattening line breaks keeps one entry per line, so the line cap counts entries.
            val safe = line.replace(Regex("[\\r\\n]"), " ").take(1500)
            // 199 old lines plus the new one keep the file at 200 lines; every call rewrites the
            // whole file.
            val kept = (if (f.isFile) f.readLines().takeLast(199)
                else emptyList()) + "${LocalDateTime.now().withNano(0)} $safe"
            PrivateFiles.atomic(
                f, kept.joinToString("\n", postfix = "\n"))
        }
    }
}

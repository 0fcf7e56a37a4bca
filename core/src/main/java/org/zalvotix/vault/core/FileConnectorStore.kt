package org.zalvotix.vault.core

import java.io.File

/**
 * Keeps the connector code in one file, written atomically. Copies can be kept aside next to it as
 * `<name>.<stamp>.bak`, and are read back sorted by file name.
 */

class FileConnectorStore(private val file: File) : ConnectorStore {

    override fun read(): String? = if (file.isFile) file.readText() else null

    override fun write(text: String) {
        PrivateFiles.atomic(file, text)
    }

    private fun aside(stamp: String): File {
        // Only letters, digits and dashes survive, so a stamp cannot add path separators or extra
        // dots. For example "a/b.c" becomes "abc".
        val tag = stamp.filter { it.isLetterOrDigit() || it == '-' }
        return File(file.path + "." + tag + ".bak")
    }

    override fun keepAside(stamp: String, text: String): Boolean {
        return try {
            val a = aside(stamp)
            // The temporary file ends in ".tmp", not ".bak", so asides() never picks it up.
            PrivateFiles.atomic(a, text, a.name + ".tmp")
            // The copy counts as kept only if it reads back equal. Any exception gives false
            // instead of throwing.
            a.readText() == text
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The order is by file name, so stamps sort character by character. Any failure gives an empty
     * list.
     */
    override fun asides(): List<Pair<String, String>> {
        return try {
            (file.parentFile?.listFiles { f ->
                f.name.startsWith(file.name + ".") && f.name.endsWith(".bak")
            } ?: emptyArray())
                .sortedBy { it.name }
                .map { f ->
                    val tag = f.name.removePrefix(file.name + ".").removeSuffix(".bak")
                    tag to f.readText()
                }
        } catch (_: Exception) {
            emptyList()
        }
    }
}

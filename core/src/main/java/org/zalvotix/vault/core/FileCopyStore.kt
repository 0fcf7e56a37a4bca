package org.zalvotix.vault.core

import java.io.File

/** Phone copies kept one file each in a directory, named by the id of the server copy they answer to. The id is
 *  filtered to letters, digits, dashes and underscores. */

class FileCopyStore(private val dir: File) : CopyStore {
    /**
     * Ids that differ only in filtered characters share one file: "a.b" and "ab" both map to
     * "ab.lvcopy".
     */
    private fun fileFor(id: String) =
        File(dir, id.filter { it.isLetterOrDigit() || it == '-' || it == '_' } + ".lvcopy")

    override fun read(serverId: String): String? {
        val f = fileFor(serverId)
        return if (f.isFile) f.readText() else null
    }

    override fun write(serverId: String, text: String) {
        PrivateFiles.atomic(fileFor(serverId), text)
    }

    override fun delete(serverId: String) {
        // A missing file is not an error here, because File.delete's false result is ignored.
        fileFor(serverId).delete()
    }
}

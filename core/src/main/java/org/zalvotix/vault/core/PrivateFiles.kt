package org.zalvotix.vault.core

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Owner-only (0700/0600) file handling for app state. Files and folders are created directly owner-private. Permission
 * errors propagate to the caller.
 */
object PrivateFiles {
    private val DIR = PosixFilePermissions.fromString("rwx------")
    private val FILE = PosixFilePermissions.fromString("rw-------")

    /** Create [dir] (and parents) as 0700 if missing. */
    fun mkdirs(dir: File?) {
        // A null parent, as for a bare relative file name, is a no-op.
        if (dir == null || dir.isDirectory) return
        try {
            Files.createDirectories(dir.toPath(), PosixFilePermissions.asFileAttribute(DIR))
        } catch (e: UnsupportedOperationException) {
            dir.mkdirs()
        }
    }

    /** Create [f] as an empty 0600 file. */
    private fun create(f: File) {
        try {
            // Throws FileAlreadyExistsException if [f] exists, so callers must clear any old file
            // first.
            Files.createFile(f.toPath(), PosixFilePermissions.asFileAttribute(FILE))
        } catch (e: UnsupportedOperationException) {
            f.createNewFile()
            // Order matters: access is removed for everyone before being granted back to the owner
            // only. Reversed, the owner would end up locked out.
            f.setReadable(false, false)
            f.setReadable(true, true)
            f.setWritable(false, false)
            f.setWritable(true, true)
        }
    }

    /**
     * Crash-safe write: write [bytes] to a 0600 sibling temp, then `Files.move` it over [f], atomically where the filesystem
     * supports it. [tmpName] names the temp beside [f] instead of the default `[f].tmp` suffix. The temp is always created
     * under [f]'s parent so the rename stays within one filesystem.
     */
    fun atomic(f: File, bytes: ByteArray, tmpName: String? = null) {
        mkdirs(f.parentFile)
        val tmp = if (tmpName != null) File(f.parentFile, tmpName) else File(f.path + ".tmp")
        // A temp left by an earlier crash would make create fail with FileAlreadyExistsException.
        Files.deleteIfExists(tmp.toPath())
        create(tmp) // 0600 before any write
        try {
            Files.write(tmp.toPath(), bytes)
            try {
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // This fallback still replaces [f], but not atomically.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            // Cleanup errors are swallowed so the original exception is the one rethrown.
            runCatching { Files.deleteIfExists(tmp.toPath()) } // no stale temp left behind
            throw e
        }
    }

    fun atomic(f: File, text: String, tmpName: String? = null) =
        atomic(f, text.toByteArray(Charsets.UTF_8), tmpName)

    /** [atomic] with the default temp name. */
    fun write(f: File, text: String) = atomic(f, text)

    fun append(f: File, text: String) {
        mkdirs(f.parentFile)
        // An existing file keeps its current permissions, and appends are not crash-safe.
        if (!f.exists()) create(f)
        Files.write(f.toPath(), text.toByteArray(Charsets.UTF_8), StandardOpenOption.APPEND)
    }

    /**
     * Re-assert 0700/0600 across [dir]. Returns the entries it actually tightened (`folder …` / `file …`). On a non-Posix
     * filesystem it stops and returns what it has; other errors are ignored.
     */
    fun tighten(dir: File): List<String> {
        val changed = mutableListOf<String>()
        try {
            // Returning false from onEnter keeps the walk out of symlinked folders.
            dir.walkTopDown().onEnter { f -> !Files.isSymbolicLink(f.toPath()) }.forEach { f ->
                val p = f.toPath()
                if (Files.isSymbolicLink(p)) return@forEach // never chase symlinks
                val want = if (f.isDirectory) DIR else FILE
                try {
                    if (Files.getPosixFilePermissions(p) != want) {
                        Files.setPosixFilePermissions(p, want)
                        // The root [dir] itself has an empty relative path and is reported as ".".
                        changed += (if (f.isDirectory) "folder " else "file ") + f.relativeTo(dir).path.ifEmpty { "." }
                    }
                } catch (e: UnsupportedOperationException) {
                    // The first entry without POSIX support ends the whole walk, not just that
                    // entry.
                    return changed // no POSIX permissions on this filesystem: nothing to enforce
                } catch (_: Exception) {
                    // best-effort: skip this entry
                }
            }
        } catch (_: Exception) {
            // best-effort hardening only
        }
        return changed
    }
}

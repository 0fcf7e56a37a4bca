package org.elberia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object RealDoorFs : DoorFs {
    override fun isDir(path: String) = File(path).isDirectory
    override fun exists(path: String) = File(path).exists()
    override fun isExecutable(path: String) = File(path).let { it.isFile && it.canExecute() }
    override fun read(path: String): String? = runCatching {
        // Non-regular files and files of 100000 bytes or more read as null.
        File(path).takeIf { it.isFile && it.length() < 100_000 }?.readText()
    }.getOrNull()
    override fun write(path: String, text: String): Boolean = runCatching {
        val f = File(path)
        // A bare file name has no parent, so this throws and write returns false.
        f.parentFile.mkdirs()
        // Atomic replace: write then rename, so a crash never leaves a
        // half-written file behind.
        val tmp = File(f.parentFile, f.name + ".new")
        tmp.writeText(text)
        Files.move(
            tmp.toPath(), f.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }.isSuccess
}

package org.zalvotix.vault.ui

/** Размер, время изменения и inode файла. */
data class FileStamp(val size: Long, val mtimeMs: Long, val inode: Long)

package org.zalvotix.vault.ui

/** A file's size, modification time and inode. */
data class FileStamp(val size: Long, val mtimeMs: Long, val inode: Long)

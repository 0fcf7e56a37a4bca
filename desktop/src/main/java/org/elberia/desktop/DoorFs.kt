package org.elberia.desktop

/**
 * The file access the door code goes through, so that another implementation can stand in.
 */
interface DoorFs {
    /**
     * Every member takes the path as a plain string, one file per call.
     */
    fun isDir(path: String): Boolean
    fun exists(path: String): Boolean
    fun isExecutable(path: String): Boolean
    /** The file's text, or `null`. */
    fun read(path: String): String?
    /** Whether the write succeeded. */
    fun write(path: String, text: String): Boolean
}

package org.zalvotix.vault.core

/**
 * Where key log lines go. Off until a sink is set; a failing sink is ignored.
 */
object KeyLog {
    @Volatile var sink: ((String) -> Unit)? = null
    /**
     * A throwing sink drops the line and never breaks the caller.
     */
    fun info(line: String) { try { sink?.invoke(line) } catch (_: Exception) {} }
}

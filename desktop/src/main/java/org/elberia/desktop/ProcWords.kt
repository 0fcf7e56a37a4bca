package org.elberia.desktop

import java.io.File

/**
 * Name a process in PLAIN WORDS from Linux's /proc.
 */
object ProcWords {
    fun comm(pid: Int): String? = runCatching {
        // Control characters are dropped and the name is capped at 40 characters; an empty result
        // becomes null.
        File("/proc/$pid/comm").readText().trim().filter { it.code >= 32 }.take(40)
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * For "123 (a b) S 45 ...", the text after ')' splits into "S", "45", so index 1 is the ppid.
     */
    fun parent(pid: Int): Int? = runCatching {
        // /proc/<pid>/stat: "pid (comm) state ppid ..." -- comm may hold spaces, so
        // split AFTER the last ')'.
        File("/proc/$pid/stat").readText().substringAfterLast(')').trim().split(' ')[1].toInt()
    }.getOrNull()

    fun cmdline(pid: Int): String? = runCatching {
        // Arguments are NUL-separated; an empty cmdline yields null, so callers fall back to comm.
        String(File("/proc/$pid/cmdline").readBytes(), Charsets.UTF_8)
            .split('\u0000').filter(String::isNotEmpty).joinToString(" ")
            .filter { it.code >= 32 }.take(120)
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Names the parent of the process, "the program (pid X)", or else just the pid. */
    fun runner(pid: Int): String {
        val pp = parent(pid)
        // A ppid of 0 or 1 reports the process's own pid instead.
        return if (pp != null && pp > 1)
            "${comm(pp) ?: "a program"} (pid $pp)" else "pid $pid"
    }

    /** Command line when there is one, else comm -- plus pid. */
    fun agentUser(pid: Int): String {
        val who = cmdline(pid) ?: comm(pid) ?: "A program"
        return "$who (pid $pid)"
    }
}

package org.elberia.desktop

import java.util.concurrent.TimeUnit

/**
 * X11: the active window's title via `xdotool`. The second element of the pair is always empty.
 * Returns null if xdotool is missing or on any error.
 */
class X11ActiveWindow : ActiveWindow {
    override fun read(): Pair<String, String>? = runCatching {
        val p = ProcessBuilder("xdotool", "getactivewindow", "getwindowname").redirectErrorStream(true).start()
        val title = p.inputStream.bufferedReader().readText().trim()
        // The wait result is ignored; if xdotool is still running, exitValue throws and
        // runCatching yields null.
        p.waitFor(2, TimeUnit.SECONDS)
        if (p.exitValue() == 0) title to "" else null
    }.getOrNull()
}

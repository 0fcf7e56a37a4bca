package org.elberia.desktop

import java.util.concurrent.TimeUnit

/**
 * X11: заголовок активного окна через `xdotool`. Второй элемент пары всегда пустой.
 * При отсутствии xdotool или ошибке возвращает null.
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

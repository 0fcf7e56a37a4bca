/*
 * Runs a background check of the browser connection and publishes the result as Compose state that
 * the UI reads through problem. recheck starts one daemon thread, which wraps the current socket
 * for BrowserDoorCheck.run, passes each healed message to say and stores the returned problem.
 * markSeen and the marker files in dataDir decide the seen-before flag the check receives.
 */
package org.elberia.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.ui.BrowserDoorSettings
import org.zalvotix.vault.ui.DoorProblem

class DesktopBrowserDoor(
    private val dataDir: File,
    private val socket: () -> BrowserSocket?,
    private val say: (String) -> Unit,
    private val home: String = System.getProperty("user.home"),
    private val fs: DoorFs = RealDoorFs,
) : BrowserDoorSettings {

    private val problemState = mutableStateOf(DoorProblem.NONE)
    override val problem: DoorProblem get() = problemState.value

    private val stamp = File(dataDir, "browser-seen")
    /**
     * The flag starts from whether the stamp file exists, so it carries over between runs. It is
     * volatile because the check thread reads it.
     */
    @Volatile private var seen = stamp.exists()

    private val busy = AtomicBoolean(false)

    fun markSeen() {
        if (seen) return
        seen = true
        // A failed write is ignored, so the flag stays true for this run only.
        runCatching { PrivateFiles.atomic(stamp, "yes\n") }
    }

    /**
     * Either of these two files in dataDir also counts as having seen the browser, even when the
     * stamp is absent.
     */
    private fun seenBefore(): Boolean = seen ||
        File(dataDir, "browser-trace.log").exists() ||
        File(dataDir, "browser-never.txt").exists()

    override fun recheck() {
        // Only one check runs at a time. A call made while a check is running returns at once and
        // is not queued.
        if (!busy.compareAndSet(false, true)) return
        Thread({
            try {
                val s = socket()
                val r = BrowserDoorCheck.run(
                    fs, home,
                    DoorSocket(
                        listening = { s?.listening() ?: true },
                        reopen = { s?.reopen() ?: false },
                    ),
                    seenBefore(),
                )
                r.healed.forEach(say)
                problemState.value = r.problem
            } catch (_: Exception) {
            } finally {
                // Resetting in finally lets later rechecks run after an exception. Because the
                // exception is swallowed, the previous problem value is kept.
                busy.set(false)
            }
        }, "elberia-door-check").apply { isDaemon = true }.start()
    }

}

package org.zalvotix.vault.ui

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs ElbeRia's questions to ZalvoTix on a background pool with a time limit, and
 * can give way while ZalvoTix is asking ElbeRia something at the same time.
 */
object LinkCalls {
    /**
     * Daemon threads, so a call that hangs never keeps the process from exiting.
     */
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "elberia-link").apply { isDaemon = true }
    }

    /** Number of calls from ZalvoTix currently being served. */
    private val waiting = AtomicInteger()

    /** Time limit for calls without a family of their own. */
    const val QUICK_MS = 8_000L

    /** Time limit for people, keyring and register. */
    const val SERVER_MS = 30_000L

    /** Time limit for copy and allowkey. */
    const val LONG_MS = 300_000L

    /** Time limit for machines. */
    const val MACHINES_MS = 60_000L

    /** How long an outgoing call waits while a call comes in before giving way. */
    const val GRACE_MS = 300L

    /** Longer grace for people. */
    const val PEOPLE_GRACE_MS = 10_000L

    /** Serves a call coming in from ZalvoTix, counted so outgoing calls can give way. */
    fun <T> incoming(work: () -> T): T {
        // Counted before the work starts, so a polling outgoing call sees it at once.
        waiting.incrementAndGet()
        try {
            return work()
        } finally {
            // In finally, so a throwing call still leaves the count. A leftover count would make
            // every later outgoing call give way.
            waiting.decrementAndGet()
        }
    }

    fun grace(method: String): Long = when (method) {
        "people" -> PEOPLE_GRACE_MS
        else -> GRACE_MS
    }

    enum class GaveUp { TOO_LONG, MADE_WAY, FAILED }

    fun silence(why: GaveUp?): String = when (why) {
        GaveUp.TOO_LONG -> "The ZalvoTix app didn't answer in 30 seconds. Open it, then try again."
        GaveUp.MADE_WAY -> "ElbeRia stopped waiting for the ZalvoTix app, which was asking ElbeRia something at the same time. Try again."
        GaveUp.FAILED -> "ElbeRia couldn't start the question to the ZalvoTix app. Open it, then try again."
        else -> "The ZalvoTix app didn't answer. Open it, then try again."
    }

    /** The time limit for [method] and whether it gives way to incoming calls. */
    fun limit(method: String): Pair<Long, Boolean> = when (method) {
        "copy", "allowkey" -> LONG_MS to false
        "machines" -> MACHINES_MS to true
        "people", "keyring", "register" -> SERVER_MS to true
        else -> QUICK_MS to true
    }

    /** One ask toward ZalvoTix, run on the pool and bounded. */
    fun <T> outgoing(
        ms: Long,
        makesWay: Boolean = true,
        graceMs: Long = GRACE_MS,
        mono: () -> Long = { System.nanoTime() / 1_000_000L },
        gaveUp: (GaveUp) -> Unit = {},
        work: () -> T,
    ): T? {
        // Submitting can throw, for example when the pool rejects the task. This ends as FAILED
        // with null.
        val job = try {
            pool.submit(Callable { work() })
        } catch (e: Exception) {
            gaveUp(GaveUp.FAILED)
            return null
        }
        val begun = mono()
        var busySince = -1L
        while (true) {
            try {
                // Polls every 25 ms, so limits are checked between polls and may run over by up to
                // one poll.
                return job.get(25, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                val now = mono()
                // busySince resets whenever no call is coming in, so the grace must be continuous.
                // With a 300 ms grace, if calls are seen from 1000 to 1300 ms, the call gives way.
                if (waiting.get() > 0) {
                    if (busySince < 0) busySince = now
                } else {
                    busySince = -1L
                }
                when {
                    // Checked first, so when both limits are reached the outcome is TOO_LONG.
                    now - begun >= ms -> {
                        job.cancel(true)
                        gaveUp(GaveUp.TOO_LONG)
                        return null
                    }
                    makesWay && busySince >= 0 && now - busySince >= graceMs -> {
                        job.cancel(true)
                        gaveUp(GaveUp.MADE_WAY)
                        return null
                    }
                }
            } catch (e: InterruptedException) {
                job.cancel(true)
                // Restores the interrupt flag that get() cleared, so the caller still sees it.
                Thread.currentThread().interrupt()
                gaveUp(GaveUp.FAILED)
                return null
            } catch (e: Exception) {
                // The work itself failed or was cancelled.
                gaveUp(GaveUp.FAILED)
                // Null also comes back when the work itself returns null. Only gaveUp tells the
                // two apart.
                return null
            }
        }
    }
}

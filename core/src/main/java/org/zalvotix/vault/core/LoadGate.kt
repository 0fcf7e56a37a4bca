/*
 * One-shot latch: begin arms it, done releases it, await blocks until released and returns at once
 * if never armed.
 */
package org.zalvotix.vault.core

import java.util.concurrent.CountDownLatch

class LoadGate {
    @Volatile private var latch: CountDownLatch? = null
    fun begin() { latch = CountDownLatch(1) }
    fun done() { latch?.countDown() }
    fun await() { latch?.await() }
    val pending: Boolean get() = (latch?.count ?: 0L) > 0L
}

package org.zalvotix.vault.ui

/** A reference to System.currentTimeMillis, usable as a clock. */
private object CurrentTimeMillis : () -> Long { override fun invoke() = System.currentTimeMillis() }

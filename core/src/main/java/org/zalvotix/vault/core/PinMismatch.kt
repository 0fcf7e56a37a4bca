package org.zalvotix.vault.core

/** The server's machine keys are not the pinned ones. */
class PinMismatch : Exception("The machine's keys are not the ones it was added with.")

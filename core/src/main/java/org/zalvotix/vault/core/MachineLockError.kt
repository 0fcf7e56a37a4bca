package org.zalvotix.vault.core

/**
 * Meant for a person to read, so the message is the whole story.
 */
class MachineLockError(msg: String) : Exception(msg)

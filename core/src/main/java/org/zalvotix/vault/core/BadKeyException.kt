/*
 * Exception type whose message falls back to a fixed default when no text is given.
 */
package org.zalvotix.vault.core

class BadKeyException(msg: String = "wrong password or changed data") : Exception(msg)

package org.zalvotix.vault.ui

/** a password field's text and the username beside it on screen. */
class ReadSecret(val secret: String, val username: String)

package org.zalvotix.vault.ui

/** a line of text read from the screen, and when it was seen. */
class ReadLine(val text: String, val at: Long)

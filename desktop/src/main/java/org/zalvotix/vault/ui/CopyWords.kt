package org.zalvotix.vault.ui

/**
 * The copy card's text: a title and an optional line.
 */
class CopyWords(val title: String, val line: String?)

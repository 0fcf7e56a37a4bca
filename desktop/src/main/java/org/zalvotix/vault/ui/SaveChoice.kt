package org.zalvotix.vault.ui

import org.zalvotix.vault.core.LvaultKind

/** one vault an offer can be saved to. */
class SaveChoice(val kind: LvaultKind, val server: ServerView?, val title: String, val line: String)

package org.zalvotix.vault.ui

import org.zalvotix.admin.ui.Tone

/** A backup's summary: its tone, chip, title and one line. */
class BackupSummary(
    val tone: Tone,
    val chip: String,
    val title: String,
    val line: String,
)

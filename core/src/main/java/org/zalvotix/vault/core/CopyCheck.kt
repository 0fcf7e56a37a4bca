package org.zalvotix.vault.core

/**
 * Decides what the copy line under an offsite mirror shows. Pure: the caller
 * supplies what it already knows, and the screen draws the answer rather
 * than computing it.
 *
 * A mirror can also be *ahead* of the main server, and that stays plain
 * green: only a copy behind the main server is a finding.
 */
object CopyCheck {
    /**
     * Clock skew small enough to treat as the same moment. A mirror within
     * this many millis of the main server's newest edit reads green.
     */
    const val SAME_MS = 1500L

    /**
     * How long after the main server's newest edit a copy that is behind
     * still reads as catching up rather than behind.
     */
    const val CATCH_UP_MS = 600_000L

    /**
     * @param result the latest health read
     * @param mainRevision the living server's newest edit, in millis
     * @param now the clock doing the judging
     */
    fun line(result: CopyStatusResult, mainRevision: Long?, now: Long): CopyLine =
        when (result) {
            // The copy could not be read properly; that outranks anything we
            // could compute about its age.
            CopyStatusResult.WrongCertificate -> CopyLine(CopyHealth.WRONG_CERTIFICATE, CopyTone.AMBER)
            CopyStatusResult.Unreachable -> CopyLine(CopyHealth.UNREACHABLE, CopyTone.AMBER)
            CopyStatusResult.Refused -> CopyLine(CopyHealth.REFUSED, CopyTone.AMBER)
            is CopyStatusResult.Unusable -> CopyLine(CopyHealth.FAILING, CopyTone.AMBER)
            is CopyStatusResult.Ok -> {
                val status = result.status
                // Carried into every line below; the error lines above keep fetchedAt at 0.
                val at = status.fetchedAt
                // Order matters: the updater's own states win before any age check, and any other
                // state, such as ok, falls through to comparing revisions.
                when {
                    // The mirror's own updater reports trouble. Never
                    // overridden by anything we check from here.
                    status.state == "failing" || status.state == "version-skew" -> CopyLine(CopyHealth.FAILING, CopyTone.AMBER, at)
                    // The updater refused a backup older than what it already
                    // held.
                    status.state == "older-refused" -> CopyLine(CopyHealth.OLDER_REFUSED, CopyTone.AMBER, at)
                    status.state == "stale" -> CopyLine(CopyHealth.STALE, CopyTone.AMBER, at)
                    // Without a main revision there is nothing to compare, so the line is grey;
                    // updater trouble above still shows amber.
                    mainRevision == null -> CopyLine(CopyHealth.UNCHECKED, CopyTone.GREY, at)
                    // Example: with the main server at 10_000 and the mirror at 8_600, 8_600 >=
                    // 8_500 reads good; a mirror at 8_400 is behind.
                    status.revision >= mainRevision - SAME_MS -> {
                        // Current, or ahead of the main server.
                        CopyLine(CopyHealth.GOOD, CopyTone.GREEN, at)
                    }
                    else -> {
                        // Behind: recent edits on the main server are still
                        // catching up, older ones mean the copy is behind.
                        when {
                            // Judged on the age of the main server's edit, not the mirror's: an
                            // edit 300_000 ms ago reads catching up, one 700_000 ms ago reads
                            // behind.
                            status.revision < mainRevision && now - mainRevision < CATCH_UP_MS -> {
                                CopyLine(CopyHealth.CATCHING_UP, CopyTone.ORANGE, at)
                            }
                            else -> CopyLine(CopyHealth.BEHIND, CopyTone.AMBER, at)
                        }
                    }
                }
            }
        }
}

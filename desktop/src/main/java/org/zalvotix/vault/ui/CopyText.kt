package org.zalvotix.vault.ui

import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.CopyTone

/**
 * The words, tones, and timing behind the "read only" and "backup copy" surfaces: the
 * outage banner, the calm reads, the on-a-copy banner, and the settings cards. It is plain
 * Kotlin, with no Activity or Compose in it.
 */
object CopyText {

    /** A copy saved on this device counts as old once it is this old. */
    const val OLD_DEVICE_MS = 7L * 24 * 60 * 60 * 1000

    /** A copy on a backup machine counts as old once it is this old. */
    const val OLD_COPY_MS = 2L * 60 * 60 * 1000

    /** A grace period of thirty minutes. */
    const val GRACE_MS = 30L * 60 * 1000

    // The sentence several rows share. Saying it once keeps it identical everywhere it appears.
    private fun what(server: String, backup: String) =
        "A backup copy of this vault is kept on $backup, so you can still read your passwords " +
            "if $server is down."

    /**
     * The words for one backup copy row. Each title names the machine the copy lives on, so a
     * second backup machine can never be confused with the first.
     */
    fun words(
        l: CopyLine,
        backup: String,
        server: String,
        now: Long,
        vpnUp: Boolean? = null,
    ): CopyWords {
        // This is worked out before the health is known because most rows quote it.
        val ago = ago(now, l.fetchedAt)
        // The trailing "Last copied" is only useful when there is a moment to quote.
        val last = if (l.fetchedAt > 0) " Last copied $ago." else ""
        // This when has no else branch, so every CopyHealth value needs its own row here, and a
        // value added to CopyHealth will not compile until it gets one.
        return when (l.health) {
            CopyHealth.GOOD -> CopyWords(
                "Backup copy kept on $backup",
                "${what(server, backup)} Updated $ago.",
            )

            CopyHealth.CATCHING_UP -> CopyWords(
                "Updating the backup copy on $backup",
                "Your latest change is on its way there. It takes a few minutes. " +
                    "Nothing for you to do.",
            )

            CopyHealth.BEHIND -> CopyWords(
                "The backup copy on $backup is a little behind",
                "$backup answered, but its copy is older than the vault on $server " +
                    "(last copied $ago). It catches up by itself.",
            )

            CopyHealth.STALE -> CopyWords(
                "The backup copy on $backup is out of date",
                "${what(server, backup)} It was last copied $ago, and $backup has not " +
                    "fetched a newer one since. It keeps trying by itself.",
            )

            CopyHealth.FAILING -> CopyWords(
                "The backup copy on $backup isn't updating",
                "${what(server, backup)} $backup has tried to update it and could not. " +
                    "Open the ZalvoTix app and look at $backup.",
            )

            // The other machine was offered an older version of this vault and kept its own.
            CopyHealth.OLDER_REFUSED -> CopyWords(
                "$backup kept its newer backup copy",
                "It was offered an older version of this vault and refused it, which keeps " +
                    "your latest passwords safe. If this stays, open the ZalvoTix app and " +
                    "look at $backup.",
            )

            // With LibreVPN off, name that as the reason the machine can't be reached.
            CopyHealth.UNREACHABLE ->
                if (vpnUp == false) CopyWords(
                    "Turn LibreVPN on to check the backup copy",
                    "${what(server, backup)} LibreVPN is off on this device, and that is " +
                        "how ElbeRia reaches $backup.$last",
                )
                else CopyWords(
                    "Can't check the backup copy on $backup",
                    "${what(server, backup)} ElbeRia can't reach $backup right now and " +
                        "keeps trying by itself.$last",
                )

            // The machine answered, so this row gets no "LibreVPN" wording. That wording is kept
            // for UNREACHABLE.
            CopyHealth.REFUSED -> CopyWords(
                "$backup answers, but the backup copy isn't running there",
                "${what(server, backup)} Open the ZalvoTix app and look at $backup.$last",
            )

            // There is no "Last copied" here, since a certificate mismatch tells nothing about the
            // copy's age.
            CopyHealth.WRONG_CERTIFICATE -> CopyWords(
                "The backup copy on $backup isn't the one that was set up",
                "ElbeRia will not sign in to it, to keep your passwords safe. Set the " +
                    "backup copy up again.",
            )

            CopyHealth.UNCHECKED -> CopyWords(
                "Backup copy on $backup, last updated $ago",
                "${what(server, backup)} ElbeRia can't compare it with $server right now.",
            )
        }
    }

    /** One backup copy as a detail line: its time only, never its state. */
    fun keptLine(backup: String, now: Long, fetchedAt: Long): String =
        "Backup copy on $backup, updated ${ago(now, fetchedAt)}."

    /** The outage banner's title and line, and whether the copy shown is old. */
    class Banner(val title: String, val line: String, val old: Boolean)

    /**
     * What the outage banner says. [viaCopy] names the backup machine whose copy answered;
     * when it is null, the copy shown is the one saved on [device]. A backup machine's copy is
     * old after [OLD_COPY_MS] and then points to the ZalvoTix app; this device's copy is
     * old after [OLD_DEVICE_MS].
     */
    fun banner(server: String, viaCopy: String?, copyAt: Long, now: Long, device: String = "this device"): Banner {
        /**
         * When ago is null, no time is known for the copy, and the lines below leave out any time
         * phrase.
         */
        val ago = if (copyAt > 0) ago(now, copyAt) else null
        return if (viaCopy != null) {
            // The age is only known when copyAt > 0, so a copy with no time never counts as old.
            // The check is inclusive: with copyAt = now - 7,200,000 (two hours), old is true.
            val old = copyAt > 0 && now - copyAt >= OLD_COPY_MS
            val head = "Showing the copy on $viaCopy"
            val tail = " Changes wait and are sent when $server is back. ElbeRia checks again by itself."
            // Here ago!! cannot fail, because old is only true when copyAt > 0, and that also
            // makes ago non-null. A trailing " ago" is removed so the phrase reads as an age in
            // "is … old".
            if (old) Banner(head, "This copy is ${ago!!.removeSuffix(" ago")} old. Check $viaCopy in the ZalvoTix app. $server can't be reached. You can read everything.$tail", true)
            else Banner(head, "$server can't be reached. You can read everything." +
                (if (ago != null) " This copy was updated $ago." else "") + tail, false)
        } else {
            // This device's copy uses the week threshold (604,800,000 ms). The old flag only goes
            // back to the caller; the line reads the same either way.
            val old = copyAt > 0 && now - copyAt >= OLD_DEVICE_MS
            val head = "Showing the copy saved on $device"
            Banner(head, "${if (ago != null) "From $ago. " else ""}Changes wait and are sent when $server is back. ElbeRia checks again by itself.", old)
        }
    }

    /**
     * The calm two-line read for a server that is down. [old] says the copy shown is past its
     * age threshold.
     */
    class DownRow(val title: String, val line: String, val old: Boolean)

    fun downRow(server: String, viaCopy: String?, copyAt: Long, now: Long): DownRow {
        /**
         * These thresholds match banner: two hours for a backup machine's copy, a week for this
         * device's copy.
         */
        val old = copyAt > 0 && now - copyAt >= (if (viaCopy != null) OLD_COPY_MS else OLD_DEVICE_MS)
        /**
         * A zero copyAt gives a line with no time in it, instead of an age measured from zero.
         */
        val from = if (copyAt > 0) "Showing the copy from ${ago(now, copyAt)}." else "Showing the saved copy."
        return DownRow("$server is down", "$from Changes are sent when it's back.", old)
    }

    /** The line that offers a read-only backup copy. */
    fun offerLine(server: String, backup: String): String =
        "A read-only backup copy on $backup lets you read your passwords if $server is down."

    /** The note when the server is back: name it, and say how many waiting changes were saved. */
    fun backOn(server: String, sent: Int): String =
        "Back on $server.${if (sent > 0) " ${plural(sent, "waiting change")} " +
            "${if (sent == 1) "was" else "were"} saved." else ""}"

    /** The title while the vault is read from a backup copy. */
    fun onCopyTitle(backup: String): String = "Showing the copy on $backup"

    /** The line while the vault is read from a backup copy. */
    fun onCopyLine(server: String): String =
        "$server can't be reached. You can read everything. Changes wait and are sent when " +
            "$server is back. ElbeRia checks again by itself."

    /** Said when a backup copy may still want a password that was changed recently. */
    fun copyBehind(backup: String): String =
        "This is the backup copy on $backup. It can be a few minutes behind, so if you " +
            "changed this password recently it may still want the previous one. Try the " +
            "previous password."

    /** What to ask for when an account wants a sign-in code; only authenticator codes are taken. */
    fun codeAsk(wrong: Boolean, totp: Boolean): String = if (!totp)
        "This account asks for a sign-in code that ElbeRia can't take. Use a code from an " +
            "authenticator app, or the recovery code."
    else if (wrong) "That code wasn't accepted. Type the newest one from your authenticator app."
    else "This account asks for a code. Type the one from your authenticator app."

    /**
     * The health chip's tone: Good for the two healthy tones, Warn for amber, and Plain for
     * everything else.
     */
    fun chipTone(l: CopyLine?): Tone = when (l?.tone) {
        // ORANGE maps to Good, as in summary, which calls an orange copy up to date.
        CopyTone.GREEN, CopyTone.ORANGE -> Tone.GOOD
        CopyTone.AMBER -> Tone.WARN
        else -> Tone.PLAIN
    }

    /** A chip is shown only for a checked line whose tone isn't grey. */
    fun showChip(l: CopyLine?): Boolean = l != null && l.tone != CopyTone.GREY

    // The machine named when every copy is kept on the same one; with several, a general phrase.
    private fun machines(names: List<String>): String =
        names.distinct().singleOrNull() ?: "your backup servers"

    /**
     * The one summary card. The worst known state decides, in this order: a copy that needs a
     * look, the Keyring copy still saving, a copy not yet checked, a copy catching up, a copy
     * that can't be compared, and copies that couldn't be reached.
     */
    fun summary(
        copies: List<Triple<String, String, CopyLine?>>,
        keyringWaiting: Boolean,
        keyringBackup: String,
    ): BackupSummary {
        // One worst copy per server: none when any checked copy is green or orange, otherwise
        // an amber copy that isn't merely unreachable, otherwise any amber copy.
        val worst = copies.groupBy { it.first }.mapNotNull { (_, rows) ->
            val k = rows.filter { it.third != null }
            // A server whose copies are all unchecked adds nothing to worst here; the "Checking…"
            // branch below covers it instead.
            if (k.isEmpty()) null
            else if (k.any { it.third!!.tone == CopyTone.GREEN || it.third!!.tone == CopyTone.ORANGE }) null
            else k.firstOrNull { it.third!!.tone == CopyTone.AMBER && it.third!!.health != CopyHealth.UNREACHABLE }
                ?: k.firstOrNull { it.third!!.tone == CopyTone.AMBER }
        }
        // Together, needsLook and awayOnly split worst. Every entry in worst is amber, and each
        // one is either unreachable or needs a look.
        val needsLook = worst.filter { it.third!!.health != CopyHealth.UNREACHABLE }
        val awayOnly = worst.count { it.third!!.health == CopyHealth.UNREACHABLE }
        // The machine name is drawn from every copy, not just the worst ones, so a single shared
        // machine is named outright.
        val backups = machines(copies.map { it.second })
        return when {
            // The order of these branches is the priority. Each one applies only when none above
            // it matched.
            needsLook.isNotEmpty() -> BackupSummary(
                Tone.WARN, "Needs a look",
                if (needsLook.size == 1) "The backup copy of ${needsLook.first().first} needs a look"
                else "${needsLook.size} backup copies on ${machines(needsLook.map { it.second })} " +
                    "need a look",
                "Open ${needsLook.joinToString(", ") { it.first }} to see what is wrong.",
            )
            // A Keyring copy still saving outranks unchecked copies, but never a copy that needs a
            // look.
            keyringWaiting -> BackupSummary(
                Tone.PLAIN, "Saving", "The Keyring copy is being saved on $keyringBackup",
                "It goes up by itself as soon as $keyringBackup answers.",
            )
            // This branch must stay ahead of the ones that read third!!. Past it every line is
            // non-null, and moving it down would throw on a copy not yet checked.
            copies.any { it.third == null } -> BackupSummary(
                Tone.PLAIN, "Checking…", "Checking the backup copies on $backups", "",
            )
            // An orange copy reads as up to date with a Good tone, because its change is still on
            // the way.
            copies.any { it.third!!.tone == CopyTone.ORANGE } -> BackupSummary(
                Tone.GOOD, "Up to date", "Backup copies are up to date",
                "The latest changes are being copied to $backups. Nothing for you to do.",
            )
            // A grey check is not green, so it never reads "up to date".
            copies.any { it.third!!.tone == CopyTone.GREY } -> BackupSummary(
                Tone.PLAIN, "Not compared", "Backup copies on $backups",
                "ElbeRia can't compare them with your servers right now.",
            )
            // Reaching here means no copy is orange or grey, and every worst entry is unreachable.
            // The vault still reads as up to date.
            awayOnly > 0 -> BackupSummary(
                Tone.GOOD, "Up to date", "Your vault is up to date",
                "Some backup copies can't be reached right now. ElbeRia keeps trying by itself.",
            )
            else -> BackupSummary(
                Tone.GOOD, "Up to date", "Backup copies are up to date",
                "Every server that keeps a backup copy has it up to date.",
            )
        }
    }
}

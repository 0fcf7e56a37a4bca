package org.zalvotix.vault.ui

import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.ServerVault

/** The PIN seal file; it exists only while a PIN is set. */
const val PIN_FILE = "pin.seal"
/** The tag used in the PIN seal. */
const val PIN_TAG = "lvpin"
/** The fewest characters a PIN may have. */
const val PIN_MIN = 4
/** Wrong PIN tries allowed. */
const val PIN_TRIES = 5
/** Key-stretching rounds for a PIN. */
const val PIN_ITERATIONS = 1_000_000

/** File name of the allowed-apps list. */
const val ALLOWED_APPS = "allowed-apps.json"

/** The base wait before a failed backup copy is tried again automatically. */
const val AUTO_COPY_RETRY_MS = 5 * 60_000L
/**
 * Three hours: 3 × 60 × 60,000 ms = 10,800,000 ms.
 */
const val WEEKLY_CHECK_MS = 3 * 60 * 60_000L
const val KEEP_RECHECK_MS = 30 * 60_000L
const val LATE_PULL_MS = 20_000L
const val CHECK_WAIT_MS = 3 * 60_000L
const val FORGOT_ASK_MS = 5 * 60_000L
const val PROBE_WAIT_MS = 1_500L
const val PROBE_THREADS = 4
const val PROBE_AGAIN_MS = 30_000L
const val HEAL_EVERY_MS = 10 * 60_000L
const val KEEP_RETRY_MS = 5 * 60_000L
const val WHERE_EVERY_MS = 60_000L

/** Backup copy retry backoff: after the n-th consecutive failed copy, the earliest next
 *  try is now + autoCopyWait(n). */
fun autoCopyWait(tries: Int): Long = when (tries) {
    0 -> 0L           // no failure, no wait
    1 -> AUTO_COPY_RETRY_MS       // five minutes
    2 -> 3 * AUTO_COPY_RETRY_MS   // fifteen minutes
    3 -> 12 * AUTO_COPY_RETRY_MS  // an hour
    else -> 72 * AUTO_COPY_RETRY_MS // six hours
}

/** Automatic set-up retry backoff: how long after the n-th consecutive failed try before
 *  the next one may go. */
fun autoSetUpWait(tries: Int): Long = when (tries) {
    0 -> 0L             // no failure, no wait
    1 -> 60_000L                      // a minute
    2 -> AUTO_COPY_RETRY_MS           // five minutes
    3 -> 3 * AUTO_COPY_RETRY_MS       // fifteen minutes
    4 -> 12 * AUTO_COPY_RETRY_MS      // an hour
    else -> 72 * AUTO_COPY_RETRY_MS   // six hours
}

/** How many automatic set-ups may fail quietly. */
const val AUTO_SETUP_QUIET_TRIES = 3

const val NO_LINK = "no-link"
/**
 * One day: 24 × 60 × 60,000 ms = 86,400,000 ms.
 */
const val BACKUP_NAME_REFRESH_MS = 24 * 60 * 60_000L
const val FRESH_ON_SCREEN_MS = 15_000L
const val FRESH_SOON_MS = 3_000L
const val FRESH_OFF_SCREEN_MS = 2 * 60_000L
const val FRESH_BACKOFF_MAX_MS = 5 * 60_000L

/** A place source that never has a place. */
val NoPlaceSource: PlaceSource = PlaceSource { null }

/** The prefix stored vault names carry; [shownName] drops it. */
private const val MY_VAULT = "My vault on "

/** The folder value that stands for no folder. */
const val NO_FOLDER = "\u0000none"

/** The name shown for a stored name: the stored name without the [MY_VAULT] prefix. */
fun shownName(stored: String): String = stored.removePrefix(MY_VAULT)

/** Saves a parsed import into [vault]. Items the vault already holds are not added again
 *  (but are filed into the import's folder if they had none); the outcome counts items
 *  added, already present, refiled, and those whose folder could not be resolved. */
fun importInto(vault: ServerVault, r: ImportResult): ImportOutcome {
    // This is a working copy, and items saved during this import are added to it, so later
    // duplicates in the same import match them.
    val have = vault.items().toMutableList()
    var added = 0; var already = 0; var refiled = 0; var noFolder = 0
    val ids = HashMap<String, String?>()           // lowercased import path → folder id, resolved once
    r.items.forEachIndexed { n, incoming ->
        val path = r.folders.getOrElse(n) { "" }    // the import's path, if it bore one
        // Paths are keyed lowercased, so paths differing only in case resolve once. A null result
        // is not kept by getOrPut, so an unresolved path is looked up again each time.
        val fid = if (path.isEmpty()) "" else ids.getOrPut(path.lowercase()) { vault.folderId(path) }.orEmpty()
        // This counts per item, so three items bearing the same unresolved path add three.
        if (path.isNotEmpty() && fid.isEmpty()) noFolder++        // a path we could not resolve
        // A match by content, or by the same non-empty id.
        val match = have.firstOrNull { it.sameContent(incoming) || (it.id == incoming.id && incoming.id.isNotEmpty()) }
        // Otherwise, when the import names a resolved folder, an unfiled item with the
        // same kind, name, username and uri counts as the same item.
        val twin = match ?: if (fid != "") have.firstOrNull {
            // Only unfiled items can be twins, so an item already in a folder is never moved.
            it.folderId.isEmpty() && it.kind == incoming.kind &&
                it.name == incoming.name && it.username == incoming.username && it.uri == incoming.uri
        } else null
        // "already" counts both matches and twins, and "refiled" is a subset of it.
        if (twin != null) { already++
            // File an unfiled item into the import's folder.
            if (fid.isNotEmpty() && twin.folderId.isEmpty()) { vault.save(twin.copy(folderId = fid)); have[have.indexOf(twin)] = twin.copy(folderId = fid); refiled++ }
        }
        else {
            // fid is empty when the import bore no path or the path failed to resolve, so such
            // items land unfiled.
            val placed = incoming.copy(id = "", rev = "", folderId = fid)
            vault.save(placed); have.add(placed); added++
        }
    }
    // For example, three items where one is new and two are present, one of them unfiled under a
    // resolved path, give (1, 2, 1, 0).
    return ImportOutcome(added, already, refiled, noFolder)
}

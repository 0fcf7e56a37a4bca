/*
 * Keeps the desktop vault's server views and per-id change states in Compose snapshot state, and
 * turns the results of save, share, print and pick actions into short user messages. Backup and
 * Bitwarden texts are parsed, merged into the matching server's vault through importInto, and the
 * view's items and waiting count are then reloaded from that vault. A companion object turns a
 * typed server address into a canonical URL, a host, or an ordered list of addresses to try.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CompletableFuture
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.vault.core.BitwardenImport
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.SavedCopy
import org.zalvotix.vault.core.ServerVault

/**
 * iterations is handed to SavedCopy whenever a backup text is read, so backups are read with the
 * count this model was built with.
 */
class VaultModel(private val iterations: Int) {

    /**
     * Snapshot list, so composables reading it recompose on change; backup import searches it in
     * order and uses the first match.
     */
    private val servers: SnapshotStateList<ServerView> = mutableStateListOf()
    /**
     * Written only through storeChangeState, keyed by id; a second store for the same id replaces
     * the first.
     */
    private val changeStates: SnapshotStateMap<String, ChangeState> = mutableStateMapOf()

    // A fresh strong password, or the one the user typed for this server ("" if none).
    private fun passwordFor(strong: Boolean, own: Map<String, String>, s: ConnServer): String =
        if (strong) Passwords.strong() else own[s.id] ?: ""

    /**
     * Resolves the server through the keyring, takes that result's config and builds the vault
     * from it with vaultFor.
     */
    private fun vaultForServer(keyring: Keyring, s: ConnServer): ServerVault =
        vaultFor(keyring.resolve(s).config())

    private fun storeChangeState(id: String, st: ChangeState) { changeStates[id] = st }

    class PeerView(val id: String, val name: String, val state: String)

    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    /**
     * answer is completed by whoever replies; offerTen and denyText default to off and null.
     */
    class ControlAsk(
        val title: String, val body: String, val answer: CompletableFuture<Boolean> = CompletableFuture(),
        val offerTen: Boolean = false, val denyText: String? = null,
    ) {
        @Volatile var ten = false
    }

    // An edition question about a candidate, with the future that receives the answer.
    class EditionQuestion(val who: Candidate, val answer: CompletableFuture<Boolean> = CompletableFuture())

    private fun onCopySaved(saved: Boolean) { setCopiesMessage(if (saved) "Saved a copy." else "Not saved.") }

    private fun onSheetSaved(saved: Boolean) {
        setCopiesMessage(if (saved) "Saved the Server passwords sheet." else "Not saved.")
    }

    private fun onBackupTextRead(password: String, text: String?) {
        // A null text returns at once and leaves the message unchanged.
        val t = text ?: return
        io {
            val read = SavedCopy(iterations).read(t, password)
            // return@io leaves only the io block, so no counts are reported for a copy that failed
            // to open.
            if (read == null) { setCopiesMessage("That file didn't open: check its password."); return@io }
            var added = 0; var dup = 0
            for (s in read) {
                // Match a saved server by name, by a shared address, or by display name.
                val view = servers.firstOrNull {
                    // A saved server with no matching view is skipped by continue and adds nothing
                    // to either count.
                    it.conn.name == s.name ||
                        it.conn.addresses.any { a -> a in s.addresses } ||
                        it.name == s.name
                } ?: continue
                val o = importInto(
                    view.vault,
                    ImportResult(s.items, emptyList(), s.folderNames()),
                )
                // Both counts add up across every matched server, so the message reports totals
                // for the whole file.
                dup += o.already; added += o.added
                // Refreshing the view's items and waiting count after each merge keeps the screen
                // in step with that vault.
                view.items = view.vault.items(); view.folderTick++; view.waiting = view.vault.waiting
            }
            setCopiesMessage("Brought in ${plural(added, "item")}, $dup already here.")
        }
    }

    private fun onBitwardenTextRead(password: String, target: ServerView, text: String?) {
        val t = text ?: return
        io {
            val r = BitwardenImport.parse(t, password)
            if (r == null) { setCopiesMessage("That file isn't a Bitwarden export, or its password is wrong."); return@io }
            val o = importInto(target.vault, r)
            target.items = target.vault.items(); target.waiting = target.vault.waiting
            setCopiesMessage(
                "Imported ${plural(o.added, "item")}, ${o.already} already here" +
                    (if (o.refiled > 0) ", ${plural(o.refiled, "item")} put back in " +
                        (if (o.refiled == 1) "its folder" else "their folders") else "") +
                    (if (o.noFolder > 0) ". ${plural(o.noFolder, "item")} could not be put in a folder because " +
                        "the server didn't answer: import the file again later" else "") +
                    if (r.skipped.isEmpty()) "." else ". Not imported: ${r.skipped.joinToString()}")
        }
    }

    private fun onBackupFileSaved(saved: Boolean) { setSavedMessage(if (saved) "Saved. Keep it somewhere safe." else "Not saved.") }

    private fun onOtherManagerExported(saved: Boolean) {
        setSavedMessage(if (saved) "Saved. This file is not locked: delete it once you have used it." else "Not saved.")
    }

    private fun onBackupFilePicked(text: String?) {
        // A null pick is ignored, so nothing is opened.
        text ?: return
        openBackupText(text, null)
    }

    private fun onRecoveryShared(shared: Boolean) { setRecoveryMessage(if (shared) "Done. Keep it away from this phone." else "Not shared.") }

    private fun onRecoveryPrinted(printed: Boolean) { setRecoveryMessage(if (printed) "Opened to print." else "Not printed.") }

    private fun onRecoveryFileSaved(saved: Boolean) { setRecoveryMessage(if (saved) "Saved. Keep it away from this computer." else "Not saved.") }

    private fun onRecoveryQrSaved(saved: Boolean) { setRecoveryMessage(if (saved) "Saved. Keep it away from this computer." else "Not saved.") }

    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    enum class StartState { CHECKING, OFFER, JOIN_FIRST, SET_UP }

    companion object {
        fun normalise(a: String): String {
            var s = a.trim().trimEnd('/')
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
            return s
        }

        fun hostOf(a: String): String = normalise(a).substringAfter("//").substringBefore('/').substringBefore(':')

        // The addresses worth trying for what was typed.
        fun addressCandidates(typed: String, known: List<Pair<String, String>> = emptyList()): List<String> {
            val t = typed.trim().trimEnd('/')
            if (t.isEmpty()) return emptyList()
            val hasScheme = t.startsWith("http://") || t.startsWith("https://")
            // With no "://" substringAfter returns the whole text, so rest is t itself.
            val rest = t.substringAfter("://", t)
            val hostPort = rest.substringBefore('/')
            val host = hostPort.substringBefore(':')
            val hasPort = hostPort.contains(':')
            // A typed scheme together with a port is taken as exact and is the only candidate.
            if (hasScheme && hasPort) return listOf(t)
            val schemes = when {
                t.startsWith("http://") -> listOf("http", "https")
                else -> listOf("https", "http")
            }
            val ports = linkedSetOf<String>()
            if (hasPort) ports.add(hostPort.substringAfter(':'))
            // Ports of the known addresses on this host, then the default ports.
            ports.addAll(known.mapNotNull { (a, _) ->
                if (hostOf(a) == host) a.substringAfter("//").substringBefore('/').substringAfter(':', "").ifEmpty { null } else null
            })
            // The insertion-ordered set drops repeats, so a typed port equal to a default appears
            // once.
            ports.addAll(listOf("9503", "7345"))
            val out = linkedSetOf<String>()
            for (s in schemes) {
                if (!hasPort) out.add("$s://$host")
                for (p in ports) out.add("$s://$host:$p")
            }
            // Known addresses for this host come first; the guesses follow.
            val fromAddressBook = known.map { it.first }.filter { hostOf(it) == host }
            // distinct keeps first occurrences, so a known address that is also guessed stays at
            // the front.
            return (fromAddressBook + out).distinct()
        }
    }
}

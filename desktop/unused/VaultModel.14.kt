package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.onSamePrivateNetwork

// This part holds the save and sign-in actions, the autofill prompts, the backup
// summary, device allowance and folder changes.
// Members used here and declared in other parts:
//   val keyring: Keyring?
//   fun setNotice(s: String?)
//   val backupName: String?
//   val backupLabel: String
//   val backupPending: Boolean
//   val ownPublic: String
//   private fun setting(key: String): String?
//   private fun putSetting(key: String, value: String)
//   fun io(work: () -> Unit)
//   private fun deviceKey(): DeviceKey
//   fun connectDevices(v: ServerView, user: String)
//   private fun saveNow(v: ServerView, item: VaultItem): Saved
//   fun checkCopy(v: ServerView)
//   fun fullName(v: ServerView): String
class VaultModel(
    private val platform: VaultPlatform,
    private val deviceName: String,
    private val link: ZalvoTixLink?,
    private val wall: () -> Long,
) {
    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    val deviceMessage: SnapshotStateMap<String, String> = mutableStateMapOf()

    val activity: SnapshotStateList<String> = mutableStateListOf()

    fun saveNewLogin(l: NewLogin): String? {
        keyring ?: return null
        val targets = servers.map { v ->
            SaveTarget(v.conn.id, fullName(v), v.access is Access.Opened && !v.loading, v.items)
        }
        val plan = SaveRules.plan(targets, l)
        val item = (plan as? SaveRules.Plan.Add)?.item ?: (plan as? SaveRules.Plan.Update)?.item
        val id = when (plan) {
            is SaveRules.Plan.Add -> plan.target
            is SaveRules.Plan.Update -> plan.target
            is SaveRules.Plan.Same -> plan.target
            else -> null
        }
        val v = servers.firstOrNull { it.conn.id == id }
        // Only Add and Update carry an item, and both set id, so v is looked up by a real target
        // here.
        if (item != null) saveNow(v!!, item)
        // v is null for plans other than Add, Update and Same, so the message is built without a
        // server name.
        return SaveRules.say(plan, v?.name)
    }

    /** Keeping a sign-in found on a page: save it as a new login or as an update to
     *  one. The rule is [SaveRules.signIn]; this only carries out the one it picks. */
    fun saveSignIn(
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
        totp: String? = null,
    ): String? {
        keyring ?: return null
        val targets = servers.map { v ->
            SaveTarget(v.conn.id, fullName(v), v.access is Access.Opened && !v.loading, v.items)
        }
        val plan = SaveRules.signIn(targets, loginId, name, username, site, password, totp)
        val item = (plan as? SaveRules.Plan.Add)?.item ?: (plan as? SaveRules.Plan.Update)?.item
        val id = when (plan) {
            is SaveRules.Plan.Add -> plan.target
            is SaveRules.Plan.Update -> plan.target
            is SaveRules.Plan.Same -> plan.target
            else -> return null
        }
        val v = servers.firstOrNull { it.conn.id == id } ?: return null
        // A Same plan has no item: nothing is saved, no activity line is added, and the empty
        // message is returned.
        val done = item?.let { saveNow(v, it) } ?: return ""
        activity.add("Kept the sign-in for ${v.name}")
        // An empty string means saved with nothing to say; Waiting means the save is queued until
        // the server can take it.
        return if (done is Saved.Waiting) "Waiting to save to ${v.name}" else ""
    }

    /** The add-a-site action: adds [site] to an editable login with this id.
     *  Returns the message to show, or null when no editable login has this id or
     *  the site has no host. */
    fun addSiteToLogin(loginId: String, site: String): String? {
        keyring ?: return null
        val v = servers.firstOrNull { s ->
            s.access is Access.Opened && !s.loading && s.items.any {
                // Editable means not shared through an organization and not a local item.
                it.id == loginId && it.orgId.isEmpty() && !it.isLocal()
            }
        } ?: return null
        // Cannot fail, since v was picked for holding an item with this id.
        val old = v.items.first { it.id == loginId }
        val host = WebMatch.hostOf(site)?.removePrefix("www.") ?: return null
        if (old.sites.any { it.trim().lowercase().trimEnd('/') == site.trim().lowercase().trimEnd('/') }) {
            return "$host is already saved for ${old.name.ifBlank { "this login" }}"
        }
        saveNow(v, old.copy(moreUris = old.moreUris + site))
        return "Saved $host for ${old.name.ifBlank { "this login" }}"
    }

    /** Where the autofill one-time prompt is up to. NONE when it should not be
     *  showing now. */
    var autofillStep by mutableStateOf(AutofillStep.NONE)

    /** The state of the first third-party browser, when the autofill switch names one. */
    fun browserState(): AutofillPrompt.ThirdParty? =
        platform.autofill?.takeIf { it.browserName != null }?.browsers()?.firstOrNull()?.state

    /** Whether the card for setting up autofill in the browser is due now. */
    private fun browserCardDue(now: Long): Boolean {
        // A missing or unreadable close time counts as 0, as if the card was never closed.
        return AutofillPrompt.browserCardDue(browserState(), setting("autofillbrowser") == "done", setting("autofillbrowserclosed")?.toLongOrNull() ?: 0L, now)
    }

    fun checkAutofillAsk(now: Long = wall()) {
        val sw = platform.autofill ?: return
        // A prompt already showing is not replaced.
        if (autofillStep != AutofillStep.NONE) return
        when {
            // The ask prompt wins. The browser card is only considered once autofill is on.
            AutofillPrompt.due(
                sw.supported, sw.isOn(),
                setting("autofillasked")?.toLongOrNull() ?: 0L, now,
            ) -> autofillStep = AutofillStep.ASK
            sw.supported && sw.isOn() && browserCardDue(now) ->
                autofillStep = AutofillStep.BROWSER
        }
    }

    /** "Not now": record the time so the prompt stays away for a while. */
    fun autofillNotNow() {
        putSetting("autofillasked", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** "I turned it on": move on to the browser card when it is due, else close. */
    fun autofillIsNowOn() {
        if (autofillStep != AutofillStep.ASK) return
        autofillStep = if (browserCardDue(wall())) AutofillStep.BROWSER else AutofillStep.NONE
    }

    /** "Browser set up": one flag settles the card for good. Moves the card on to
     *  the all-set note rather than closing it. */
    fun autofillBrowserIsOn() {
        if (autofillStep != AutofillStep.BROWSER) return
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.ALL_SET
    }

    /** "Not set up": the card is done with for good, without moving on. */
    fun autofillBrowserDone() {
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.NONE
    }

    /** "Later": record the time so the card stays away for a while. */
    fun autofillBrowserLater() {
        putSetting("autofillbrowserclosed", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** Dismissing the all-set note just closes it. */
    fun autofillAllSetClose() { autofillStep = AutofillStep.NONE }

    /** Checks every server that has copy locations configured. */
    fun checkAllCopies() {
        // Iterates a copy, so changes to servers during the checks do not disturb the loop.
        for (v in servers.toList()) {
            if (v.conn.copies.isNotEmpty()) checkCopy(v)
        }
    }

    /** One line per copy location of each server with copies; null when there is
     *  neither a backup nor a copy to speak of. */
    fun backupSummary(): BackupSummary? {
        val kept = servers.filter { it.conn.copies.isNotEmpty() }
        if (backupName == null && kept.isEmpty()) return null
        return CopyText.summary(
            kept.flatMap { v ->
                if (v.standbyLines.isEmpty()) {
                    // With no standby lines, the server gets a single line for its vault copy.
                    listOf(Triple(v.name, v.conn.vaultCopy!!.backupName, v.copyLine))
                } else {
                    v.standbyLines.map { (ep, l) -> Triple(v.name, ep.backupName, l) }
                }
            },
            backupName != null && backupPending,
            backupLabel,
        )
    }

    /** Whether this device shares a private network with the server's vault copy;
     *  null when there is no vault copy. */
    fun vpnUp(v: ServerView): Boolean? =
        v.conn.vaultCopy?.let { onSamePrivateNetwork(it.address) }

    /** Sends this device's public key to the server; offers the manual allow when
     *  that does not go through. */
    fun allowThisDevice(v: ServerView) { io {
        // Make sure the device key exists before its public half is sent.
        deviceKey()
        val id = v.linkId
        val l = link
        // Clears the last attempt's message before trying again.
        deviceMessage.remove(v.conn.id)
        fun manual(message: String) {
            deviceManual[v.conn.id] = true
            // "no-link" is not a message to show.
            if (message != "no-link") deviceMessage[v.conn.id] = message
        }
        // With no link or no link id, the manual allow is offered with no message.
        val r = if (l == null || id == null) "no-link"
            else l.allowDeviceKey(id, ownPublic, deviceName)
        // Null means the key went through: the manual offer is withdrawn and devices are connected
        // as root.
        if (r == null) {
            deviceManual.remove(v.conn.id)
            connectDevices(v, "root")
        } else manual(r)
    } }

    val deviceManual: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    // Runs a folder change on the server, then reloads the items. An unreachable
    // server gets a notice instead.
    private fun folderChange(v: ServerView, work: () -> Unit) = io {
        try {
            work()
            // Reloaded after the change so the list shows what the server now holds.
            v.items = v.vault.items()
            // Bumped so the list redraws even when the reloaded items compare equal.
            v.folderTick++
            v.offline = v.vault.offline
        } catch (e: IOException) {
            // Only IOException is handled here; the offline flag is refreshed even on failure.
            v.offline = v.vault.offline
            setNotice("Can't reach ${v.name} right now. Folders are changed on the " +
                "server, so try again when it answers.")
        }
    }

    fun createFolder(v: ServerView, name: String, then: (String) -> Unit = {}) =
        folderChange(v) { then(v.vault.createFolder(name)) }

    fun renameFolder(v: ServerView, id: String, name: String) =
        folderChange(v) { v.vault.renameFolder(id, name) }
}

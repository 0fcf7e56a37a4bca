package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.ItemFields
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * The body of an item's card: a header, chips for the item's type, folder,
 * favourite, share and save state, every saved field with a button to copy it,
 * and the buttons to delete the item or open it to edit.
 */
@Composable
internal fun ColumnScope.ItemCardContent(
    item: VaultItem,
    view: ServerView,
    model: VaultModel,
    copied: String?,
    setCopied: (String?) -> Unit,
    setConfirm: (Boolean) -> Unit,
) {
    // Rebuilt only when view.items or view.folderTick changes, so recompositions reuse the same
    // folder lookup.
    val folders = remember(view.items, view.folderTick) { view.vault.folders() }
    // Null when the item has no folder or its folder is not in the lookup, and then no folder chip
    // is shown.
    val folderName = folders[item.folderId]

    val copy = copyAction(model, setCopied)

    CardHead(kindIcon(item.kind), titleOf(view, item)) {}

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Capitalises only the first letter, so "card" becomes "Card".
        val typeLabel = item.kind.type.one.replaceFirstChar { c -> c.uppercase() }
        MetaChip(typeLabel, typeIcon(item.kind.type), Lp.cyan)
        if (folderName != null) {
            Spacer(Modifier.width(6.dp))
            MetaChip(folderName, LpIcons.folder, Lp.cyan)
        }
        if (item.favorite) MetaChip("Favourite", LpIcons.star, Lp.amber)
        if (item.orgId.isNotEmpty()) {
            // Keyed on orgId, so the shares and their people are loaded once per org while this card is shown,
            // not on every recomposition.
            LaunchedEffect(item.orgId) { model.sharing.loadPeople(view) }
        }
        if (item.orgId.isNotEmpty()) {
            // The share this item belongs to, if the sharing list knows it.
            val share = model.sharing.of(view).shares().firstOrNull { it.id == item.orgId }
            if (share != null) {
                MetaChip(model.sharing.title(share), LpIcons.users, Lp.green, onClick = {
                    model.go(ShareScreen(view.conn.id, share.id))
                })
            }
        }
        if (view.vault.isWaiting(item.id)) MetaChip("Waiting to save", LpIcons.clock, Lp.muted)
        // Takes up the spare width, so the copied chip sits at the end of the row.
        Spacer(Modifier.weight(1f))
        copied?.let { MetaChip(it, LpIcons.check, Lp.green) }
    }

    // Shows one field with a copy button, only when its value is not empty.
    // `first` stays true until the first box has been shown.
    var first = true
    @Composable
    fun field(
        label: String, value: String, secret: Boolean = false, mono: Boolean = false,
        what: String = label.lowercase(),
    ) {
        // An empty value shows nothing and leaves `first` true, so the next shown box is still
        // treated as the first.
        if (value.isEmpty()) return
        FieldBox(
            label,
            value,
            secret,
            mono,
            onCopy = { copy(it, what) },
            first,
        )
        // Must follow FieldBox, so that only the first box shown receives true.
        first = false
    }

    val t = item.kind.type
    when (item.kind) {
        Kind.LOGIN -> {
            field("Username", item.username)
            field("Password", item.secret, secret = true, what = "password")
            if (item.totp.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Shows the rolling one-time code.
                    LiveCodeRow(item.totp, onCopy = { copy(it, "one-time code") })
                }
            }
            // The first website is labelled "Website" and each later one "Another website".
            var firstSite = true
            item.sites.forEach { s ->
                field(if (firstSite) "Website" else "Another website", s, what = "website")
                firstSite = false
            }
        }
        Kind.CARD -> ItemFields.CARD.forEach { k -> field(ItemFields.label(k), item.d(k), secret = k in ItemFields.SECRET, mono = k == "number") }
        Kind.IDENTITY -> ItemFields.IDENTITY.forEach { k -> field(ItemFields.label(k), item.d(k), secret = k in ItemFields.SECRET) }
        Kind.SSH_KEY -> {
            // Shows the private key, the public key and the fingerprint.
            field("Private key", item.secret, secret = true, what = "private key")
            field("Public key", item.d("publicKey"), mono = true, what = "public key")
            field("Fingerprint", item.d("keyFingerprint"), mono = true)
        }
        // These kinds have no fields here; their note is shown below.
        Kind.NOTE, Kind.RECORD -> Unit
        else -> {
            // Covers every kind not listed above, with labels that depend on whether the type is
            // SSH_KEY.
            field(if (t == ItemType.SSH_KEY) "Private key" else "Secret",
                item.secret, secret = true, what = if (t == ItemType.SSH_KEY) "private key" else "password")
            field("Account", item.account)
            field("Website", item.uri, what = "website")
            field("Username", item.username)
        }
    }
    // Notes and records keep their text in notes or in secret, so the text from secret is used
    // when notes is empty.
    if (item.kind == Kind.NOTE || item.kind == Kind.RECORD) {
        // Shows the note whether it was stored in the notes field or the secret field.
        val noteText = item.notes.ifEmpty { item.secret }
        if (noteText.isNotEmpty()) {
            NoteBox("Note", noteText, first)
            first = false
            ButtonRow(listOf(Btn("Copy", LpIcons.copy, PillStyle.PRIMARY) { copy(noteText, "note") }))
        }
    } else {
        field("Notes", item.notes, what = "notes")
    }
    // Shows the item's custom fields; type 1 values are shown as secret.
    item.fields.forEach { f ->
        when (f.type) {
            // Type 2 is shown as Yes or No, type 3 is left out.
            2 -> { YesNoBox(f.name, f.value.trim().equals("true", ignoreCase = true), first); first = false }
            3 -> {}
            else -> field(f.name, f.value, secret = f.type == 1, what = f.name.lowercase())
        }
    }
    // Still true only when no box at all was shown above.
    if (first) Note("There is nothing else saved on this item.", LpIcons.infoCircle, Lp.muted)

    // Delete is enabled only while no operation is busy, and for a shared item only when
    // view.vault.runs accepts its orgId.
    val mutable = !model.busy && (item.orgId.isEmpty() || view.vault.runs(item.orgId))
    ButtonRow(listOf(
        Btn("Delete", LpIcons.trash, PillStyle.DANGER, mutable) { setConfirm(true) },
        Btn("Edit", LpIcons.edit, PillStyle.PRIMARY) { model.go(Screen.EditItem(view.conn.id, item.id, item.kind)) },
    ))
}

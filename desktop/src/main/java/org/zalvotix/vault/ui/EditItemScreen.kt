/*
 * Builds the add-or-edit item page. New items get a kind picker, then come the fields of the
 * item's kind, folder and favourite, extra custom fields, and Cancel and Save. All typing goes
 * into one ItemForm, remembered per item id and kind. Save turns the form into an item with
 * toItem(base), hands it to the model and moves to the item or its server. Field shapes come from
 * ItemFields and Typing, so card numbers and dates take digits only.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.CustomField
import org.zalvotix.vault.core.ItemFields
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Passwords

/** The kinds a new item can be. */
private val NEW_KINDS = listOf(Kind.LOGIN, Kind.NOTE, Kind.CARD, Kind.IDENTITY, Kind.SSH_KEY)

/** Adds an item of [kind], or edits [itemId]; Save hands the whole item to the vault. */
@Composable
fun EditItemScreen(m: VaultModel, v: ServerView, itemId: String?, kind: Kind) {
    // The item being edited, found by id among the server's items. It is null when adding, and
    // also when the id is no longer there, which then draws the new-item page.
    val base = remember(itemId) { itemId?.let { id -> v.items.firstOrNull { it.id == id } } }
    // Keyed on id and kind, so picking another kind starts a fresh form, and anything typed but
    // not saved is dropped.
    val form = remember(itemId, kind) { ItemForm(kind, base) }
    // Re-read when the items or folderTick change. Gives id-to-name entries sorted by name,
    // ignoring case.
    val folders = remember(v.items, v.folderTick) { v.vault.folders().entries.sortedBy { it.value.lowercase() } }

    VaultPage(if (base == null) "New ${kind.type.one}" else "Edit ${titleOf(v, base)}", v.name, kindIcon(kind), onBack = { m.back() }) {
        if (base == null) VCard {
            CardTitle(LpIcons.plus, "What to add", null)
            // A picked kind opens a new EditItem screen for that kind rather than changing the
            // form in place.
            KindChips(kind) { m.go(Screen.EditItem(v.conn.id, null, it)) }
        }
        VCard {
            // Server items may be saved with an empty name, and the placeholder tells the person
            // they then keep their own.
            LpField("Name", form.name, { form.name = it }, placeholder = if (kind.isServerItem) "Keeps its name when left empty" else "")
            ItemFormFields(m, form)
        }
        VCard {
            CardTitle(LpIcons.folder, "Folder", null)
            FolderChips(form, folders)
            LpSwitch(form.favorite, { form.favorite = it }, label = "Favourite")
        }
        VCard {
            CardTitle(LpIcons.list, "More fields", "Anything else this item should keep.")
            // Custom fields are edited in place by their index in form.fields.
            form.fields.forEachIndexed { i, f -> EditItemEntry(f, form, i) }
            ButtonRow(listOf(Btn("Add a field", LpIcons.plus) { form.fields.add(CustomField("", "")) }))
        }
        ButtonRow(listOf(
            Btn("Cancel", LpIcons.x) { m.back() },
            Btn("Save", LpIcons.check, PillStyle.POSITIVE, form.valid && !m.busy) {
                m.save(v, form.toItem(base))
                m.go(if (base != null) Screen.Item(v.conn.id, base.id) else Screen.Server(v.conn.id))
            },
        ))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KindChips(kind: Kind, pick: (Kind) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip of the current kind is cyan and the others are faint.
        for (k in NEW_KINDS) MetaChip(k.title, kindIcon(k), if (k == kind) Lp.cyan else Lp.faint, onClick = { pick(k) })
    }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FolderChips(form: ItemForm, folders: List<Map.Entry<String, String>>) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty folderId stands for no folder, so this chip is lit when nothing is picked.
        MetaChip("No folder", LpIcons.list, if (form.folderId.isEmpty()) Lp.cyan else Lp.faint, onClick = { form.folderId = "" })
        for ((id, name) in folders) MetaChip(name, LpIcons.folder, if (form.folderId == id) Lp.cyan else Lp.faint, onClick = { form.folderId = id })
    }

/** The fields of the item's kind, with tidied input where a value has a shape. */
@Composable
private fun ColumnScope.ItemFormFields(m: VaultModel, form: ItemForm) {
    when (form.kind) {
        Kind.LOGIN -> {
            LpField("Username", form.username, { form.username = it })
            SecretField(m, form)
            // Each website row edits its own index in form.sites. The remove button shows only
            // with two or more rows, so one row always stays.
            form.sites.forEachIndexed { i, s ->
                LpField(if (i == 0) "Website" else "Another website", s, { form.sites[i] = it }, placeholder = "example.com",
                    trailing = if (form.sites.size > 1) ({ SmallIconButton(LpIcons.x, "Remove this website") { form.sites.removeAt(i) } }) else null)
            }
            ButtonRow(listOf(Btn("Add another website", LpIcons.globe) { form.sites.add("") }))
            // The key is kept upper case with no spaces as it is typed, and badKey then warns when
            // it can't make codes.
            TidyField("One-time code key", form.totp, { form.totp = it }, Typing.upperNoSpaces(), placeholder = "From the site's authenticator set-up",
                leading = LpIcons.clock)
            if (form.badKey) Warn("That key can't make one-time codes. Check it was copied whole.")
            LpField("Notes", form.notes, { form.notes = it }, singleLine = false)
        }
        // A record uses the same single note field as a note.
        Kind.NOTE, Kind.RECORD -> LpField("Note", form.notes, { form.notes = it }, singleLine = false)
        Kind.CARD -> {
            ItemFields.CARD.forEach { k -> DataField(form, k) }
            LpField("Notes", form.notes, { form.notes = it }, singleLine = false)
        }
        Kind.IDENTITY -> {
            ItemFields.IDENTITY.forEach { k -> DataField(form, k) }
            LpField("Notes", form.notes, { form.notes = it }, singleLine = false)
        }
        Kind.SSH_KEY -> {
            LpField("Private key", form.secret, { form.secret = it }, singleLine = false)
            DataField(form, "publicKey")
            LpField("Notes", form.notes, { form.notes = it }, singleLine = false)
        }
        else -> {
            // Any other kind gets only the password and notes.
            SecretField(m, form)
            LpField("Notes", form.notes, { form.notes = it }, singleLine = false)
        }
    }
}

/** The password, with a strong one made on a tap. */
@Composable
private fun SecretField(m: VaultModel, form: ItemForm) {
    // The sparkle button replaces whatever is typed with Passwords.strong().
    LpField("Password", form.secret, { form.secret = it }, password = true, trailing = {
        SmallIconButton(LpIcons.sparkle, "Make a strong one") { form.secret = Passwords.strong() }
    })
    // Copy shows only once there is a password.
    if (form.secret.isNotEmpty()) ButtonRow(listOf(Btn("Copy it", LpIcons.copy) { m.platform.copy(form.secret) }))
}

/** One structured field; a card's numbers take digits only, the card number shown in fours. */
@Composable
private fun DataField(form: ItemForm, k: String) {
    // A missing key reads as empty, and each edit writes back into form.data under k.
    val value = form.data[k] ?: ""
    val set: (String) -> Unit = { form.data[k] = it }
    // The card number takes digits with a limit of 19 and shows them in fours, so 4111111111111111
    // reads as 4111 1111 1111 1111. The code takes 4, the month 2 and the year 4. Any other key
    // listed in ItemFields.SECRET is masked.
    when (k) {
        "number" -> TidyField(ItemFields.label(k), value, set, Typing.digits(19), grouped = GroupedText(4))
        "code" -> TidyField(ItemFields.label(k), value, set, Typing.digits(4))
        "expMonth" -> TidyField(ItemFields.label(k), value, set, Typing.digits(2), placeholder = "MM")
        "expYear" -> TidyField(ItemFields.label(k), value, set, Typing.digits(4), placeholder = "YYYY")
        "publicKey" -> LpField(ItemFields.label(k), value, set, singleLine = false)
        else -> LpField(ItemFields.label(k), value, set, password = k in ItemFields.SECRET)
    }
}

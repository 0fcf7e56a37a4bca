package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.vault.core.CustomField
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.OpenSshKey
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem

/**
 * The edit form's state. Pure state and [toItem] conversion, no composables.
 */
class ItemForm(val kind: Kind, from: VaultItem?) {
    /**
     * Blank when there is no item to edit; the same holds for the other fields below.
     */
    var name by mutableStateOf(from?.name ?: "")
    var secret by mutableStateOf(from?.secret ?: "")
    var username by mutableStateOf(from?.username ?: "")
    var notes by mutableStateOf(from?.notes ?: "")
    var totp by mutableStateOf(from?.totp ?: "")
    var favorite by mutableStateOf(from?.favorite ?: false)
    var folderId by mutableStateOf(from?.folderId ?: "")

    /** Web sites, always with at least one (possibly empty) row to edit. */
    val sites =
        mutableStateListOf<String>().apply {
            val list = from?.sites ?: emptyList()
            // With no saved sites, one empty row is shown so there is always something to type
            // into.
            addAll(if (list.isEmpty()) listOf("") else list)
        }

    val data = mutableStateMapOf<String, String>().apply { putAll(from?.data ?: emptyMap()) }

    val fields = mutableStateListOf<CustomField>().apply { addAll(from?.fields ?: emptyList()) }

    /** A login's authenticator secret must parse, or we would save a seed TOTP can never read back. */
    val badKey: Boolean get() = kind == Kind.LOGIN && totp.isNotBlank() && Totp.parse(totp) == null

    /**
     * Server items may leave the name blank, because toItem then keeps the base item's name.
     */
    val valid: Boolean get() = (kind.isServerItem || name.isNotBlank()) && !badKey

    /**
     * Build the saved item. Starts from the base so fields the form does
     * not edit are carried over.
     */
    fun toItem(base: VaultItem?): VaultItem {
        // Blank values are dropped so empty form rows are never saved.
        val kept = data.filterValues { it.isNotBlank() }.toMutableMap()
        // Fill in a missing SSH key fingerprint from the public key.
        if (kind == Kind.SSH_KEY &&
            kept["keyFingerprint"].isNullOrBlank()
        ) {
            OpenSshKey.fingerprint(kept["publicKey"].orEmpty())?.let {
                kept["keyFingerprint"] = it
            }
        }
        val b = base ?: VaultItem("", kind, "")
        // A blank name falls back to the base item's name, or to "" for a new item.
        val trimmedName = name.trim().ifEmpty { b.name }
        return b.copy(
            kind = kind,
            name = trimmedName,
            secret = secret,
            username = if (kind == Kind.LOGIN) username.trim() else b.username,
            uri = if (kind == Kind.LOGIN) sites.map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty() else b.uri,
            moreUris =
                if (kind == Kind.LOGIN) {
                    // The first non-empty site becomes uri and the rest follow here, e.g. [" a ",
                    // "", "b"] gives uri "a" and ["b"].
                    sites.map { it.trim() }.filter { it.isNotEmpty() }.drop(1)
                } else {
                    b.moreUris
                },
            notes = notes,
            totp = if (kind == Kind.LOGIN) totp.trim() else "",
            data = if (kind == Kind.CARD || kind == Kind.IDENTITY || kind == Kind.SSH_KEY) kept else emptyMap(),
            fields = fields.filter { it.name.isNotBlank() },
            favorite = favorite,
            folderId = folderId,
        )
    }
}

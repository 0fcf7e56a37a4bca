/*
 * Builds an unencrypted JSON export string from vault items and a map of folder ids to names. json
 * keeps only the folders that some item points at, then passes each item to entry. entry writes
 * the fields every item shares, plus one block chosen by the cipher type of the item's kind. Empty
 * strings mostly become JSON null.
 */
package org.zalvotix.vault.core

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bitwarden-compatible unencrypted JSON export. Only folders that at least one item
 * references are written. Pure (no Android deps).
 */
object BitwardenExport {

    fun json(items: List<VaultItem>, folders: Map<String, String> = emptyMap()): String = buildJsonObject {
        put("encrypted", false)
        // Folders that no item references are dropped; e.g. folders {a, b} with items only in a
        // yield one folder entry.
        val used = folders.filterKeys { id -> items.any { it.folderId == id } }
        put("folders", JsonArray(used.map { (id, name) ->
            buildJsonObject { put("id", id); put("name", name) }
        }))
        put("items", JsonArray(items.map { item ->
            entry(item, folder = if (used.containsKey(item.folderId)) item.folderId else null)
        }))
    }.toString()

    private fun entry(item: VaultItem, folder: String?): JsonObject {
        val type = item.kind.cipherType
        val id = item.id
        return buildJsonObject {
            // Local-only or blank ids get a fresh UUID
            put("id", if (id.isNotBlank() && !id.startsWith("local-")) id else UUID.randomUUID().toString())
            put("organizationId", JsonNull)
            put("folderId", folder?.let { JsonPrimitive(it) } ?: JsonNull)
            put("type", type)
            put("reprompt", 0)
            put("name", item.name)
            // For server items the secret is folded into the notes, with empty parts dropped and a
            // blank line between the rest; e.g. secret "k" and empty notes give "k".
            val notesText = if (item.kind.isServerItem)
                listOf(item.secret, item.notes).filter { it.isNotEmpty() }.joinToString("\n\n")
            else
                item.notes
            put("notes", if (notesText.isEmpty()) JsonNull else JsonPrimitive(notesText))
            put("favorite", item.favorite)

            if (item.fields.isNotEmpty()) put("fields", JsonArray(item.fields.map { f ->
                buildJsonObject {
                    put("name", f.name); put("value", f.value); put("type", f.type)
                }
            }))

            // Types 1, 3, 4 and 5 get their own blocks; any other value gets a secureNote block.
            when (type) {
                1 -> put("login", buildJsonObject {
                    put("username", if (item.username.isEmpty()) JsonNull else JsonPrimitive(item.username))
                    put("password", if (item.secret.isEmpty()) JsonNull else JsonPrimitive(item.secret))
                    put("totp", if (item.totp.isEmpty()) JsonNull else JsonPrimitive(item.totp))
                    // Each site becomes a uri entry with a null match, and an item with no sites
                    // gets an empty array.
                    put("uris", JsonArray(item.sites.map { u ->
                        buildJsonObject { put("match", JsonNull); put("uri", u) }
                    }))
                })
                3 -> put("card", buildJsonObject {
                    // Each name in ItemFields.CARD is both the key read through item.d and the
                    // JSON key written.
                    ItemFields.CARD.forEach { f ->
                        val v = item.d(f); put(f, if (v.isEmpty()) JsonNull else JsonPrimitive(v))
                    }
                })
                4 -> put("identity", buildJsonObject {
                    ItemFields.IDENTITY.forEach { f ->
                        val v = item.d(f); put(f, if (v.isEmpty()) JsonNull else JsonPrimitive(v))
                    }
                })
                5 -> put("sshKey", buildJsonObject {
                    // Unlike the other blocks, sshKey writes empty strings as they are, not as
                    // null.
                    put("privateKey", item.secret)
                    put("publicKey", item.d("publicKey"))
                    put("keyFingerprint", item.d("keyFingerprint"))
                })
                else -> put("secureNote", buildJsonObject { put("type", 0) })
            }
        }
    }

}

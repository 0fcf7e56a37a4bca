package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.VaultItem

/**
 * One connected server, with its live UI state.
 */
class ServerView(val conn: ConnServer, val vault: ServerVault) {
    var access by mutableStateOf<Access?>(null) // null = not linked yet
    var items by mutableStateOf<List<VaultItem>>(emptyList())
    /**
     * Reading items inside the getter makes Compose track items, so readers recompose whenever
     * items is reassigned; the count itself always comes from vault.
     */
    val unreadable: Int get() = items.let { vault.getUnreadable() } // re-read after each items assignment
    var folderTick by mutableStateOf(0)                        // bumped after a folder change
    var waiting by mutableStateOf(0)
    var offline by mutableStateOf(false)            // can't reach the server right now
    var selecting by mutableStateOf(false)          // selection mode on this card
    val selected = mutableStateListOf<String>()
    var wipeLine by mutableStateOf<String?>(null)
    var wipeResult by mutableStateOf<String?>(null)
    var loading by mutableStateOf(true)             // sync in progress
    var synced by mutableStateOf(false)             // has the first sync landed
    /**
     * Plain field rather than snapshot state, so writing it never triggers recomposition.
     */
    var lastSync = 0L                               // when we last reached the server (millis)
    var note by mutableStateOf<String?>(null)       // action receipt
    var viaCopy by mutableStateOf<String?>(null)
    var viaCopyAt by mutableStateOf(0L)             // when we last refreshed via a local copy
    var backLine by mutableStateOf<String?>(null)
    var backAt by mutableStateOf(0L)
    var standbyLines = mutableStateListOf<Pair<CopyEndpoint, CopyLine?>>()
    var copyLine by mutableStateOf<CopyLine?>(null)
    /**
     * Ordinary map, not snapshot state, so adding or removing a bank is not observed by the UI.
     */
    val copyBadSince = mutableMapOf<String, Long>() // copy banks that have failed, and since when
    var copyOffer by mutableStateOf("none")
    /**
     * Read from conn once at construction and not observable; assigning it changes only this
     * field.
     */
    var linkId: String? = conn.linkId
    var copyBusy by mutableStateOf(false)           // a copy refresh is in flight
    var copyMessage by mutableStateOf<String?>(null)

    val name: String get() = shownName(conn.name)
    val personal: Boolean
        get() = conn.name.startsWith("My vault on ") ||
                People.isMember(conn.email)
}

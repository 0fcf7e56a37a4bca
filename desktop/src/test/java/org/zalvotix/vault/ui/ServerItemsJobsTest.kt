/*
 * Drives VaultModel end to end against local stub services: vault servers mounted on Web
 * instances, plus an SSH daemon and a backup pairing service for the restore path. Each model gets
 * its own home under the temp folder, so two homes act like two devices that share one server. The
 * add extension runs the Add-a-server form, and locking then unlocking with MAIN reloads what was
 * saved. The tests cover the start states of adding a server, restoring from a backup link, server
 * order and search, selection, server status, copying, item forms, folders and wipes. Every Web
 * added to webs is stopped after each test.
 */
package org.zalvotix.vault.ui

import java.io.File
import java.net.ServerSocket
import org.elberia.desktop.DesktopPlatform
import org.elberia.stubs.BackupPairingService
import org.elberia.stubs.Sshd
import org.elberia.stubs.VaultServer
import org.elberia.stubs.Web
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CustomField
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem

/** The desktop platform with its clipboard kept here, as a headless test has none. */
private class Clip(d: DesktopPlatform = DesktopPlatform()) : VaultPlatform by d {
    /**
     * Holds the last copied text, so tests can read what a copy put on the clipboard.
     */
    var text: String? = null
    override fun copy(text: String) { this.text = text }
}

private const val MAIN = "Copper-Meadow-Violin-4826"

/** The model as Main joins it (see desktopModel), with [Clip] and no sync port. */
private fun model(home: File): VaultModel {
    testHome(home)
    // Unlike desktopModel, passes Clip, no link, no http and syncPort -1.
    return VaultModel(Clip(), inline = true, iterations = 1000, desktop = true, syncPort = -1)
}

/** Types [address] into the Add-a-server form and connects; a first server sets up the Keyring with it. */
private fun VaultModel.add(address: String, name: String = "Home"): ServerView? {
    // Setting start to Form first lets connect run from the form whatever state the model was left
    // in.
    start = Start.Form; formName = name; formAddress = address; connect()
    // Only the first server reaches MainPassword; later servers join the Keyring that already
    // exists.
    if (start == Start.MainPassword) mainPassword(MAIN)
    // Returns null when connect made no server with that name, as with an unreachable or closed
    // server.
    return servers.firstOrNull { it.conn.name == name }
}

class ServerItemsJobsTest {
    @TempDir lateinit var tmp: File
    private val webs = ArrayList<Web>()
    private fun vaultServer(vs: VaultServer = VaultServer()) = Web(0).also { vs.mount(it) }.start().also { webs += it }.base

    @AfterEach fun stop() { webs.forEach { it.stop() } }

    @Test
    fun addServerMakesVaultFoundNotInvitedUnreachable() {
        val base = vaultServer()
        val a = model(File(tmp, "a"))
        a.formName = "Home"; a.formAddress = base; a.connect()
        assertEquals(Start.MainPassword, a.start)
        a.mainPassword(MAIN)
        val v = a.servers.single()
        assertTrue(v.access is Access.Opened)
        assertEquals(Screen.Home, a.screen)

        // ServerSocket(0) takes a free port and use closes it, so nothing listens there when the
        // model tries it.
        val closed = ServerSocket(0).use { it.localPort }
        assertNull(a.add("http://127.0.0.1:$closed", "Gone"))
        assertEquals(Start.Unreachable, a.start)
        assertEquals(listOf("http://127.0.0.1:$closed"), a.triedAddresses)
        // The server invites only another address, so joining it ends in NotInvited and no server
        // is added.
        assertNull(a.add(vaultServer(VaultServer(invited = setOf("a@x"))), "Closed"))
        assertEquals(Start.NotInvited, a.start)

        // A second home has its own empty Keyring, so the same server is only Found and needs the
        // vault password first.
        val b = model(File(tmp, "b"))
        b.formName = "Home"; b.formAddress = base; b.connect()
        assertEquals(Start.Found, b.start)
        b.serverPassword("not-it", false)
        assertEquals("That isn't the vault password.", b.lockedError)
        // Uses the vault password that home a stored in its connection.
        b.serverPassword(v.conn.password!!, false)
        assertEquals(Start.MainPassword, b.start)
        b.mainPassword("Other-Harbor-Fig-1937")
        assertTrue(b.servers.single().access is Access.Opened)
    }

    @Test
    fun keyringRestoredFromBackupLink() {
        val sshd = Sshd(tmp, File(tmp, "authorized_keys"), "SetEnv BACKUPSERVER_DATA=$tmp/box/data").start()
        val svc = BackupPairingService("127.0.0.1", sshd.port, System.getProperty("user.name"), listOf(sshd.hostKey), sshd.authorizedKeys).start()
        webs += svc.web
        try {
            val a = model(File(tmp, "a"))
            val base = vaultServer()
            a.add(base)
            a.formLink = svc.link(svc.code()); a.addBackupServer()
            // A null message means pairing the backup server gave no error.
            assertNull(a.backupMessage)

            val b = model(File(tmp, "b"))
            b.formLink = "https://example.com/not-a-link"; b.restorePair()
            assertEquals("That isn't a LibreBackup link. It starts with zalvotix://backup.", b.backupMessage)
            // Start is set back to RestoreLink after the rejected link, so restorePair runs from
            // the link step.
            b.start = Start.RestoreLink; b.formLink = svc.link(svc.code()); b.restorePair()
            assertEquals(Start.RestoreMain, b.start)
            b.restoreMain("Wrong-Password-0000")
            assertEquals("That isn't the Keyring password.", b.lockedError)
            b.restoreMain(MAIN)
            assertEquals(Screen.RecoveryKey, b.screen)
            // One server is counted in notHere until its address is typed below, which opens it.
            assertEquals(1, b.notHere)
            b.typeAddressForHidden(base)
            assertTrue(b.servers.single().access is Access.Opened)
        } finally { sshd.stop() }
    }

    @Test
    fun homeOrderRefreshAndSearchAcrossServers() {
        val a = model(File(tmp, "a"))
        val home = a.add(vaultServer())!!
        val work = a.add(vaultServer(), "Work")!!
        a.save(home, VaultItem("", Kind.LOGIN, "Mail", secret = "pw1", username = "ann"))
        a.save(work, VaultItem("", Kind.LOGIN, "Work mail", secret = "pw2", uri = "mail.example.com"))
        a.save(work, VaultItem("", Kind.NOTE, "Plans", notes = "nothing"))
        // -1 moves Work one place up, ahead of Home; the order survives lock and unlock.
        a.moveServer(work.conn.id, -1)
        assertEquals(listOf("Work", "Home"), a.servers.map { it.name })
        a.lock(); a.unlock(MAIN)
        assertEquals(listOf("Work", "Home"), a.servers.map { it.name })
        a.refreshServers()
        assertTrue(a.servers.all { it.access is Access.Opened })
        // The query "mail" matches "Mail" on Home and "Work mail" on Work, but not "Plans".
        val hits = a.servers.flatMap { v -> v.items.filter { itemMatches(v, it, "mail") }.map { it.name } }
        assertEquals(setOf("Mail", "Work mail"), hits.toSet())
    }

    @Test
    fun serverStatusSelectMoveAndDeleteSelected() {
        val a = model(File(tmp, "a"))
        // Not added to webs; the test stops it itself further down to make the server unreachable.
        val web = Web(0).also { VaultServer().mount(it) }.start()
        val v = a.add(web.base)!!
        for (n in listOf("One", "Two", "Three")) a.save(v, VaultItem("", Kind.LOGIN, n, secret = "x"))
        a.save(v, VaultItem("", Kind.DISK, "Disk", secret = "d"))
        var folder = ""
        a.createFolder(v, "Keep") { folder = it }
        val ids = v.items.associate { it.name to it.id }
        // Starts selecting with One already picked; the toggle adds Two.
        a.startSelect(v, ids["One"]); a.toggleSelected(v, ids.getValue("Two"))
        a.moveSelected(v, folder)
        assertEquals(setOf("One", "Two"), v.items.filter { it.folderId == folder }.map { it.name }.toSet())
        assertTrue(!v.selecting && v.selected.isEmpty())
        a.startSelect(v, ids["Three"]); a.toggleSelected(v, ids.getValue("Disk"))
        // Of Three and Disk, only Three is deleted; the note reports Disk as kept.
        a.deleteSelected(v, serverItems = false)
        assertEquals("Deleted 1 entry. 1 made by ZalvoTix is kept.", v.note)
        assertEquals(setOf("One", "Two", "Disk"), v.items.map { it.name }.toSet())

        // Stores a wrong password for the server, so after unlock the server needs its password.
        a.keyring!!.put(v.conn.copy(password = "not-it"))
        a.lock(); a.unlock(MAIN)
        val w = a.servers.single()
        assertTrue(w.access is Access.NeedsPassword)
        // Typing the right password turns the access into Fixed.
        a.typePassword(w, v.conn.password!!)
        assertTrue(w.access is Access.Fixed)
        web.stop()
        // With the server stopped, the refresh stays Opened but offline, and keeps the three items
        // left (One, Two, Disk).
        a.refresh(w)
        assertTrue((w.access as Access.Opened).offline && w.offline)
        assertEquals(3, w.items.size)
    }

    @Test
    fun viewAndCopyPasswordFieldAndCode() {
        val base = vaultServer()
        val a = model(File(tmp, "a"))
        val v = a.add(base)!!
        a.save(v, VaultItem("", Kind.LOGIN, "Mail", secret = "S3cret!", username = "ann", totp = "JBFHX9CSUMMI2IFV",
            fields = listOf(CustomField("Region", "eu-west", 1))))
        a.lock(); a.unlock(MAIN)
        val w = a.servers.single()
        val item = w.items.single()
        val copied = ArrayList<String?>()
        // The callback receives each notice, such as "Copied the password".
        val copy = copyAction(a) { copied += it }
        val clip = a.platform as Clip
        copy(quickCopies(item).single { it.label == "password" }.value, "password")
        assertEquals("S3cret!", clip.text)
        copy(item.fields.single().value, "region")
        assertEquals("eu-west", clip.text)
        // Seconds since the epoch; the code is built from the current time and checked against
        // rfc6238 for the same second.
        val now = System.currentTimeMillis() / 1000
        copy(Totp.parse(item.totp)!!.code(now), "one-time code")
        assertEquals(rfc6238("JBFHX9CSUMMI2IFV", now), clip.text)
        assertEquals(listOf("Copied the password", "Copied the region", "Copied the one-time code"), copied)
    }

    @Test
    fun addAndEditEachKindWithCustomFields() {
        val a = model(File(tmp, "a"))
        val v = a.add(vaultServer())!!
        // One form for each of five kinds, each with the same two custom fields.
        for (k in listOf(Kind.LOGIN, Kind.NOTE, Kind.CARD, Kind.IDENTITY, Kind.SSH_KEY)) {
            val f = ItemForm(k, null)
            f.name = k.title; f.notes = "about ${k.title}"
            f.fields.add(CustomField("Pin", "1234", 1)); f.fields.add(CustomField("Active", "true", 2))
            when (k) {
                // The site padded with spaces is saved trimmed, as the check on login.sites shows.
                Kind.LOGIN -> { f.username = "ann"; f.secret = "pw"; f.sites[0] = " a.example "; f.sites.add("b.example"); f.totp = "JBFHX9CSUMMI2IFV" }
                // The empty code is not kept, so the card data holds only number and expMonth.
                Kind.CARD -> { f.data["number"] = "4111111111111111"; f.data["expMonth"] = "07"; f.data["code"] = "" }
                Kind.IDENTITY -> f.data["email"] = "ann@example.com"
                // From the public key, a keyFingerprint is added to the saved data.
                Kind.SSH_KEY -> f.data["publicKey"] = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIOMqqnkVzrm0SdG6UOoqKLsabgH5C9okWi0dh2l9GKJl ann"
                else -> {}
            }
            assertTrue(f.valid)
            a.save(v, f.toItem(null))
        }
        // A one-character TOTP key sets badKey and makes the form invalid.
        val bad = ItemForm(Kind.LOGIN, null).apply { name = "Bad"; totp = "1" }
        assertTrue(bad.badKey && !bad.valid)

        a.lock(); a.unlock(MAIN)
        val w = a.servers.single()
        assertEquals(5, w.items.size)
        val login = w.items.single { it.kind == Kind.LOGIN }
        assertEquals(listOf("a.example", "b.example"), login.sites)
        assertEquals(listOf(CustomField("Pin", "1234", 1), CustomField("Active", "true", 2)), login.fields)
        val card = w.items.single { it.kind == Kind.CARD }
        assertEquals(mapOf("number" to "4111111111111111", "expMonth" to "07"), card.data.filterKeys { it in setOf("number", "expMonth", "code") })
        assertNotNull(w.items.single { it.kind == Kind.SSH_KEY }.data["keyFingerprint"])
        assertEquals("about Secure note", w.items.single { it.kind == Kind.NOTE }.notes)

        // Drops the Pin field and sets a blank name; the saved item is still named "Login".
        val edit = ItemForm(Kind.LOGIN, login).apply { secret = "new"; fields.removeAt(0); name = " " }
        a.save(w, edit.toItem(login))
        val now = w.items.single { it.id == login.id }
        assertEquals(Triple("Login", "new", listOf(CustomField("Active", "true", 2))), Triple(now.name, now.secret, now.fields))
    }

    @Test
    fun foldersCreateRenameDeleteOpen() {
        val a = model(File(tmp, "a"))
        val v = a.add(vaultServer())!!
        var id = ""
        a.createFolder(v, "Work") { id = it }
        a.save(v, VaultItem("", Kind.LOGIN, "Mail", secret = "x", folderId = id))
        a.renameFolder(v, id, "Office")
        a.lock(); a.unlock(MAIN)
        val w = a.servers.single()
        assertEquals(mapOf(id to "Office"), w.vault.folders())
        a.openFolder = id
        assertEquals(listOf("Mail"), w.items.filter { it.folderId == a.openFolder }.map { it.name })
        // Deleting the folder leaves its item in the root, where folderId is "".
        a.deleteFolder(w, id)
        assertTrue(w.vault.folders().isEmpty())
        assertEquals("", w.items.single().folderId)
    }

    @Test
    fun deleteEverythingKeepsWhatZalvoTixMade() {
        val a = model(File(tmp, "a"))
        val v = a.add(vaultServer())!!
        a.createFolder(v, "Work")
        a.save(v, VaultItem("", Kind.LOGIN, "Mail", secret = "x"))
        a.save(v, VaultItem("", Kind.NOTE, "Note", notes = "n"))
        a.save(v, VaultItem("", Kind.ROOT, "Root", secret = "r"))
        // With serverItems false, the LOGIN and NOTE entries and the folder go, but the ROOT entry
        // stays.
        a.deleteEverything(v, serverItems = false, folders = true)
        assertEquals("Deleted 2 entries and 1 folder.", v.wipeResult)
        assertNull(v.wipeLine)
        assertTrue(v.vault.folders().isEmpty())
        a.lock(); a.unlock(MAIN)
        val w = a.servers.single()
        assertEquals(listOf(Kind.ROOT), w.items.map { it.kind })
        // With serverItems true, the ROOT entry is deleted as well.
        a.deleteEverything(w, serverItems = true, folders = false)
        assertEquals("Deleted 1 entry.", w.wipeResult)
        assertTrue(w.items.isEmpty())
        // A server item with notes and no secret yet keeps them as notes.
        a.save(w, VaultItem("", Kind.ROOT, "Root", notes = "no password yet"))
        a.lock(); a.unlock(MAIN)
        assertEquals("" to "no password yet", a.servers.single().items.single().let { it.secret to it.notes })
    }

    /**
     * Computes a TOTP code on its own to check the model. Each base32 character gives 5 bits; the
     * bits are cut into 8-bit bytes and a partial last chunk is dropped, so 16 characters give 80
     * bits, which is 10 bytes. HMAC-SHA1 runs over now/30 as an 8-byte big-endian counter. The low
     * 4 bits of the last hash byte give an offset from 0 to 15. The four bytes from there form a
     * 31-bit number, and its last six digits, zero-padded, are the code.
     */
    private fun rfc6238(key: String, now: Long): String {
        val bits = key.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val k = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = javax.crypto.Mac.getInstance("HmacSHA1").apply { init(javax.crypto.spec.SecretKeySpec(k, "HmacSHA1")) }
        val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(now / 30).array())
        val o = h.last().toInt() and 15
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (n % 1_000_000).toString().padStart(6, '0')
    }
}

/*
 * Drives backup flows of the vault model against in-process servers, with every file dialog
 * answered in memory. The flows are copy boxes, keeping the keyring on a linked server, backup
 * files and exports with their imports, the password sheet, the recovery key, joining a second
 * device over a sync port, pairing a backup server over ssh, and refusals. PickedFiles replaces
 * the save and open dialogs, filesModel builds a model on it, and withVault gives it a keyring
 * made with MAIN plus a named vault holding one login. Tests read saved output back through
 * text().
 */
package org.zalvotix.vault.ui

import java.io.File
import org.elberia.desktop.DesktopPlatform
import java.net.ServerSocket
import org.elberia.desktop.DesktopZalvoTixLink
import org.elberia.stubs.BackupPairingService
import org.elberia.stubs.LineSocket
import org.elberia.stubs.Sshd
import org.elberia.stubs.VaultCopyBox
import org.elberia.stubs.VaultServer
import org.elberia.stubs.Web
import org.elberia.stubs.ZalvoTixApp
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.SyncProof
import org.zalvotix.vault.core.VaultItem

/** The desktop platform, with its file dialogs answered: saved files are kept, [toOpen] is what the user picks. */
private class PickedFiles(d: DesktopPlatform = DesktopPlatform()) : VaultPlatform by d {
    /**
     * Kept in save order, so text() takes the newest file with a given name prefix; values are
     * String or ByteArray.
     */
    val saved = LinkedHashMap<String, Any>()
    var toOpen: String? = null
    /**
     * Each save reports success at once, inside the call, so the model carries on synchronously.
     */
    override fun saveText(name: String, text: String, then: (Boolean) -> Unit) { saved[name] = text; then(true) }
    override fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit) { saved[name] = bytes; then(true) }
    override fun printHtml(name: String, html: String, then: (Boolean) -> Unit) { saved[name] = html; then(true) }
    override fun openText(then: (String?) -> Unit) = then(toOpen)
    /**
     * Throws if no name has that prefix, or if the newest match was saved as bytes.
     */
    fun text(start: String) = saved.entries.last { it.key.startsWith(start) }.value as String
}

/**
 * The main password of every keyring here, also used to unlock saved files and to join.
 */
private const val MAIN = "Quartz-Harbor-Tulip-7391"

/** The model as Main joins it (see desktopModel), with [PickedFiles] for the file dialogs. */
private fun filesModel(home: File, link: ZalvoTixLink? = null, syncPort: Int = -1, name: String = "This device"): VaultModel {
    testHome(home)
    return VaultModel(PickedFiles(), inline = true, iterations = 1000, link = link, desktop = true, syncPort = syncPort, deviceName = name)
}

/**
 * Works only on models made by filesModel.
 */
private val VaultModel.files get() = platform as PickedFiles

/** A Keyring with one new vault on the server at [base], holding one login. */
private fun VaultModel.withVault(base: String, name: String = "Home"): ServerView {
    // The keyring is set up once per model, so a second call adds another vault to the same
    // keyring.
    if (keyring == null) { setUpKey(MAIN); finishRecovery() }
    formName = name; formAddress = base; connect()
    // Found by name, so "Other" is never confused with "Home".
    val v = servers.single { it.conn.name == name }
    save(v, VaultItem("", Kind.LOGIN, "Mail", secret = "s3cret", username = "ann"))
    return v
}

class BackupJobsTest {
    @TempDir lateinit var tmp: File
    private val webs = ArrayList<Web>()
    /**
     * A new vault server on a free port per call, stopped after the test.
     */
    private fun vaultServer() = Web(0).also { VaultServer().mount(it) }.start().also { webs += it }.base

    private val socks = ArrayList<LineSocket>()

    @AfterEach fun stop() { webs.forEach { it.stop() }; socks.forEach { it.stop() } }

    /** The ZalvoTix app stand-in on a socket of this test, knowing the one server [row] (JSON), and the link to it. */
    private fun zalvoTix(row: String): ZalvoTixLink {
        val app = ZalvoTixApp(Json.parseToJsonElement("""{"autoVaults":false,"servers":[$row]}""").jsonObject)
        // socks.size numbers each socket folder, so several links in one test keep apart.
        val sock = File(tmp, "zt${socks.size}/vaultlink.sock")
        socks += LineSocket(sock, answer = app::vaultLink).start()
        return MultiZalvoTixLink(DesktopZalvoTixLink(sock)) { emptyList() }
    }

    @Test
    fun copyKeptStatusStandbyAndStopped() {
        val vs = VaultServer()
        val base = Web(0).also { vs.mount(it) }.start().also { webs += it }.base
        val box = VaultCopyBox({ vs.dump() }, gapMs = 0).start().also { webs += it.web }
        // The box's port is the text after the last colon of its URL.
        val port = box.web.base.substringAfterLast(':').toInt()
        // The row marks a copy as possible and names the box with its TLS certificate digest.
        val m = filesModel(File(tmp, "a"), zalvoTix("""{"id":"z1","name":"Home","address":"127.0.0.1","vaultUrl":"$base","vaultCopy":"possible",
            "copy":{"address":"127.0.0.1","port":$port,"certSha256":"${box.tls.sha256}","name":"Box"}}"""))
        val v = m.withVault(base)
        // Loading offers turns "possible" into "on" with one copy, whose health is anything but a
        // wrong certificate.
        m.loadCopyOffers()
        val on = m.serverView(v.conn.id)!!
        assertEquals("on", on.copyOffer)
        assertEquals(1, on.conn.copies.size)
        assertTrue(on.copyLine != null && on.copyLine!!.health != CopyHealth.WRONG_CERTIFICATE)
        // A second load still leaves exactly one copy.
        m.loadCopyOffers()
        assertEquals("copy-z1", m.serverView(v.conn.id)!!.conn.copies.single().id)

        // Stopping removes the copy and clears its line, and the offer returns to possible.
        m.stopCopy(m.serverView(v.conn.id)!!)
        val off = m.serverView(v.conn.id)!!
        assertTrue(off.conn.copies.isEmpty())
        assertEquals("possible", off.copyOffer)
        assertNull(off.copyLine)
    }

    @Test
    fun keyringPlacedPulledReplacedAndBack() {
        val base = vaultServer()
        // One link shared by three models; its row marks the server as owned and keeping a
        // keyring.
        val link = zalvoTix("""{"id":"z1","name":"Home","address":"127.0.0.1","vaultUrl":"$base","serverId":"sid1","owned":true,"keyringKept":true}""")
        val a = filesModel(File(tmp, "a"), link)
        a.withVault(base)
        a.refreshLinks()
        assertEquals(Kept.PLACED, a.keptStatus["sid1"]?.state)

        val b = filesModel(File(tmp, "b"), link)
        b.loadLinkServers()
        // A model with no keyring is offered the server's copy and opens it with MAIN, getting the
        // same vault list.
        b.getFromServer()
        assertEquals(Start.ServerMain, b.start)
        b.keyringFromServer(MAIN)
        assertEquals(listOf("Home"), b.servers.map { it.name })

        val c = filesModel(File(tmp, "c"), link)
        c.setUpKey("Other-Lantern-Basalt-2280"); c.finishRecovery()
        // A third model with its own keyring sees the kept one as different until it replaces it.
        assertEquals(Kept.DIFFERENT, c.keptStatus["sid1"]?.state)
        c.replaceKept("sid1")
        assertEquals(Kept.PLACED, c.keptStatus["sid1"]?.state)

        // After moving, going back is possible, and the note confirms the older kind on both
        // sides.
        c.moveKeyringNow()
        assertTrue(c.canGoBack)
        c.goBackKeyring()
        assertEquals("Your Keyring is the older kind again on this device and on Home.", c.moveNote)
    }

    @Test
    fun saveExportImportAndSheet() {
        val m = filesModel(File(tmp, "a"))
        val home = m.withVault(vaultServer())
        val other = m.withVault(vaultServer(), "Other")
        // Mail is removed from Other, so the imports below have exactly one item to bring in.
        m.delete(other, other.items.single { it.name == "Mail" }.id)

        m.saveBackupFile(LvaultKind.BOTH, null, null)
        assertEquals("Saved. Keep it somewhere safe.", m.savedMessage)
        assertTrue(m.files.text("ElbeRia").startsWith("LVAULT2 both "))
        m.saveBackupFile(LvaultKind.VAULTS, home, "Own-Password-For-File-55")
        assertTrue(m.files.saved.keys.any { it.contains("Home") })

        // The login moves into a Work folder, so the export must carry folder names too.
        m.createFolder(home, "Work") { fid -> m.save(home, home.items.single().copy(folderId = fid)) }
        m.exportForOtherManager()
        val export = m.files.text("ElbeRia export")
        assertTrue(export.contains("s3cret"))
        m.files.toOpen = export
        m.importBitwarden(other, null)
        assertEquals("Imported 1 item, 0 already here.", m.copiesMessage)
        val mail = other.items.single { it.name == "Mail" }
        // The secret comes back with its folder name, looked up through folders().
        assertEquals("s3cret" to "Work", mail.secret to other.vault.folders()[mail.folderId])
        m.exportForOtherManager(home, "File-Pw-123")
        val locked = m.files.text("ElbeRia export")
        // With a file password, the export text no longer shows the secret.
        assertFalse(locked.contains("s3cret"))
        // Deleted again, so the second import also counts 1 new and 0 already here.
        m.delete(other, mail.id)
        m.files.toOpen = locked
        m.importBitwarden(other, "File-Pw-123")
        assertEquals("Imported 1 item, 0 already here.", m.copiesMessage)

        m.saveCopies()
        assertEquals("Saved a copy.", m.copiesMessage)
        // The newest name with the dashed prefix is the copy just saved; opening it with MAIN
        // shows the older file kind and both servers.
        m.openBackupText(m.files.text("ElbeRia-"), null)
        m.unlockBackupFile(MAIN)
        assertTrue(m.fileOld && m.fileContents!!.servers.size == 2)

        m.saveSheet()
        assertEquals("Saved the Server passwords sheet.", m.copiesMessage)
        // The sheet holds the home server's password as plain text.
        assertTrue(m.files.text("ElbeRia-server-passwords").contains(m.keyring!!.server(home.conn.id)!!.password!!))
    }

    @Test
    fun openFileUnlockAndBringBack() {
        val m = filesModel(File(tmp, "a"))
        val v = m.withVault(vaultServer())
        m.saveBackupFile(LvaultKind.BOTH, null, null)
        m.delete(v, v.items.single { it.name == "Mail" }.id)

        m.files.toOpen = m.files.text("ElbeRia")
        m.chooseBackupFile()
        assertEquals(Screen.OpenFile, m.screen)
        assertEquals(LvaultKind.BOTH, m.fileKind)
        // A wrong password only sets fileError.
        m.unlockBackupFile("not the password")
        assertEquals("That isn't the password for this file.", m.fileError)
        m.unlockBackupFile(MAIN)
        assertEquals("s3cret", m.fileContents!!.servers.single().items.single { it.name == "Mail" }.secret)
        m.bringBackFile()
        // Bringing back adds the deleted login again; the keyring itself had nothing missing.
        assertEquals("Your Keyring already had everything. 1 item brought in, 0 already here.", m.fileMessage)
        assertEquals("s3cret", v.items.single { it.name == "Mail" }.secret)
    }

    @Test
    fun recoveryKeyMadeSavedConfirmedAndOpens() {
        val m = filesModel(File(tmp, "a"))
        m.setUpKey(MAIN)
        assertEquals(Screen.RecoveryKey, m.screen)
        // Setting up a key goes straight to the recovery key screen.
        assertTrue(m.recoveryAuto)
        val key = m.recoveryKey!!
        m.printRecovery()
        m.saveRecoveryFile()
        m.saveRecoveryQr()
        // The text file holds the key, the picture has bytes, and printing saved HTML; recovery
        // counts as set up only after finishRecovery.
        assertTrue((m.files.saved.entries.single { it.key.endsWith(".txt") }.value as String).contains(key))
        assertTrue((m.files.saved.entries.single { it.key.endsWith(".png") }.value as ByteArray).isNotEmpty())
        assertTrue(m.files.saved.keys.any { it.endsWith(".html") })
        assertTrue(!m.hasRecovery)
        m.finishRecovery()
        assertTrue(m.hasRecovery)
        assertEquals(Screen.Home, m.screen)

        m.lock()
        // After locking, the recovery key opens the keyring again under a new main password.
        m.recoverWithKey(key, "Brand-New-Password-4412")
        assertNotNull(m.keyring)
        assertNull(m.lockedError)
    }

    @Test
    fun deviceJoinsKeptInStepAndRemoved() {
        val base = vaultServer()
        // Binding port 0 and closing again yields a free port number for the desk's sync listener.
        val port = ServerSocket(0).use { it.localPort }
        val desk = filesModel(File(tmp, "a"), syncPort = port, name = "Desk")
        desk.withVault(base)
        val laptop = filesModel(File(tmp, "b"), syncPort = ServerSocket(0).use { it.localPort }, name = "Laptop")
        laptop.formLink = "127.0.0.1:$port"
        laptop.joinAsk()
        assertEquals(Start.JoinWaiting, laptop.start)
        desk.refreshPeers()
        val r = desk.joinRequests.single()
        // The request's code, spaced, equals the laptop's join code, so a person can compare both
        // screens.
        assertEquals(laptop.joinCode, SyncProof.spaced(r.code))
        desk.allow(r)
        // Made while the laptop is still joining, so only the desk has it.
        desk.withVault(vaultServer(), "Other")
        laptop.joinPoll()
        laptop.joinMain(MAIN)
        assertEquals(1, laptop.keyring!!.servers.size)

        // Added while paired: the laptop's own sync merges Other in, and Phone is listed once.
        laptop.withVault(vaultServer(), "Phone")
        assertEquals(3, laptop.keyring!!.servers.size)
        // The desk, which merged it as host, lists it at once (here as a server not placed on it).
        assertEquals(3, desk.servers.size + desk.notHere)
        desk.syncNow()
        // An explicit sync leaves the one peer in step; removing it empties the list.
        assertEquals("In step", desk.peers.single().state)
        desk.removePeer(desk.peers.single().id)
        assertTrue(desk.peers.isEmpty())
    }

    @Test
    fun backupPairedKeyringAndWeeklyCopyReplacedRemoved() {
        val sshd = Sshd(tmp, File(tmp, "authorized_keys"), "SetEnv BACKUPSERVER_DATA=$tmp/box/data").start()
        val svc = BackupPairingService("127.0.0.1", sshd.port, System.getProperty("user.name"), listOf(sshd.hostKey), sshd.authorizedKeys).start()
        webs += svc.web
        // sshd is not in webs, so finally stops it even when an assert fails.
        try {
            val m = filesModel(File(tmp, "a"))
            m.withVault(vaultServer())
            // Each add uses a fresh code from the pairing service.
            m.formLink = svc.link(svc.code())
            m.addBackupServer()
            assertNull(m.backupMessage)
            assertEquals("LibreBackup", m.backupName)
            assertTrue(!m.backupPending && m.backupAt > 0)
            // Pairing leaves a non-empty sealed connector file in the box folder.
            assertTrue(File(tmp, "box/elberia/elberia-connector.sealed").length() > 0)

            m.copyNow()
            assertNull(m.weeklyLast!!.problem)
            // One copy run writes exactly one .lvault file.
            assertEquals(1, File(tmp, "box/elberia/copies").walk().count { it.name.endsWith(".lvault") })

            m.replacingBackup = true
            m.formLink = svc.link(svc.code())
            m.addBackupServer()
            // Pairing again while replacing clears both the replacing and pending flags.
            assertTrue(!m.replacingBackup && !m.backupPending)
            m.removeBackupServer()
            assertNull(m.backupName)
        } finally { sshd.stop() }
    }

    @Test
    fun refusalsSayWhyAndChangeNothing() {
        val m = filesModel(File(tmp, "a"))
        m.setUpKey(MAIN); m.finishRecovery()
        m.openBackupText("not a backup", null)
        assertEquals("This isn't a ElbeRia backup file.", m.fileError)
        m.formLink = "https://127.0.0.1/backup"
        m.addBackupServer()
        // A link without the expected scheme is refused and no backup server is set.
        assertEquals("That isn't a LibreBackup link. It starts with zalvotix://backup.", m.backupMessage)
        assertNull(m.backupName)
        m.lock()
        m.recoverWithKey("AAAA-BBBB-CCCC-DDDD-EEEE-FFFF-GGGG-HHHH", "Brand-New-Password-4412")
        // A key that doesn't open this keyring is refused, and the keyring stays locked.
        assertEquals("That recovery key doesn't open this Keyring.", m.lockedError)
        assertNull(m.keyring)
    }
}

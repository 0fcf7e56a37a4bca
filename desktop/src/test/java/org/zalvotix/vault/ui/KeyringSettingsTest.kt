/*
 * Exercises the Keyring life cycle of VaultModel on the desktop: first run, unlock, lock,
 * auto-lock, PIN, recovery key, a damaged Keyring file and the settings that persist. Each test
 * keeps its home in a temporary folder. Building a second model on the same home acts as a
 * restart, which shows what was written to disk and what lived only in memory. The clocks read the
 * field now, so the test moves time by adding to it. Linked servers come from stub apps behind
 * line sockets, and each socket is stopped after the test.
 */
package org.zalvotix.vault.ui

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.elberia.desktop.DesktopPlatform
import org.elberia.desktop.DesktopZalvoTixLink
import org.elberia.desktop.FileNeverHere
import org.elberia.stubs.LineSocket
import org.elberia.stubs.ZalvoTixApp
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

private const val PW = "Quartz-Harbor-Tulip-7391"
private const val NEW = "Meadow-Copper-Falcon-9"

class KeyringSettingsTest {
    @TempDir lateinit var tmp: File
    private val socks = ArrayList<LineSocket>()
    private var now = 1_000_000L

    /**
     * Stops every LineSocket started by zalvoTix, so no socket outlives its test.
     */
    @AfterEach fun stop() = socks.forEach { it.stop() }

    /** The model as Main joins it, on clocks the test moves; a new one on the same home is a restart. */
    private fun model(link: ZalvoTixLink? = null) = testHome(tmp).let {
        // Both mono and wall read now, so a single now += moves both clocks at once.
        VaultModel(DesktopPlatform(), inline = true, iterations = 1000, link = link, desktop = true, mono = { now }, wall = { now })
    }

    private fun ready() = model().apply { setUpKey(PW); finishRecovery() }

    private fun zalvoTix(servers: String): ZalvoTixLink {
        val app = ZalvoTixApp(Json.parseToJsonElement("""{"servers":[$servers]}""").jsonObject)
        // The folder name counts the sockets made so far (zt0, zt1, …), so two links in one test
        // never share a socket file.
        val sock = File(tmp, "zt${socks.size}/vaultlink.sock")
        socks += LineSocket(sock, answer = app::vaultLink).start()
        // Wraps one desktop link; the second argument always gives an empty list.
        return MultiZalvoTixLink(DesktopZalvoTixLink(sock)) { emptyList() }
    }

    @Test
    fun firstRunWaitsForLinkedServersThenSetsUpTheKeyring() {
        // With no link and nothing on disk, the start state asks to join first.
        assertEquals(VaultModel.StartState.JOIN_FIRST, model().startState())
        val box = """{"id":"z1","name":"Box","serverId":"srv-1","owned":true,"vaultUrl":"https://127.0.0.1:9","keyringChecked":"""
        // A linked server whose keyringChecked is false leaves the model in CHECKING; only true
        // moves it on to SET_UP.
        assertEquals(VaultModel.StartState.CHECKING, model(zalvoTix(box + "false}")).apply { refreshLinks() }.startState())
        val m = model(zalvoTix(box + "true}")).apply { refreshLinks() }
        assertEquals(VaultModel.StartState.SET_UP, m.startState())
        m.setUpKey(PW)
        assertEquals(Screen.RecoveryKey, m.screen)
        assertNotNull(m.recoveryKey)
        m.finishRecovery()
        assertEquals(Screen.Home, m.screen)
        // A fresh model on the same home opens Locked, so setUpKey and finishRecovery wrote the
        // Keyring to disk.
        assertEquals(Screen.Locked, model().screen)
    }

    @Test
    fun unlockLockAutoLockWithNoticeAndChangeMain() {
        val m = ready()
        m.setAutoLock(1)
        // 59 000 ms is one second short of the 1-minute limit, so no lock happens; the next 1 000
        // ms reaches exactly 60 000 and locks.
        now += 59_000
        assertFalse(m.checkAutoLock())
        now += 1_000
        assertTrue(m.checkAutoLock())
        assertNull(m.keyring)
        assertEquals("Locked after 1 minute of no use.", m.lockedNotice)
        m.unlock("not-it")
        assertEquals("That isn't the Keyring password.", m.lockedError)
        m.unlock(PW)
        assertEquals(Screen.Home, m.screen)
        assertNull(m.lockedNotice)
        m.changeMain(NEW)
        m.lock()
        assertEquals(Screen.Locked, m.screen)
        // After the restart the old password opens nothing and the new one does, so changeMain was
        // saved.
        val after = model()
        after.unlock(PW)
        assertNull(after.keyring)
        after.unlock(NEW)
        assertNotNull(after.keyring)
    }

    @Test
    fun pinTriesAndTheRestartRule() {
        val m = ready()
        m.turnOnPin("123", "123")
        assertEquals("Use at least 4 characters.", m.pinError)
        m.turnOnPin("4821", "4820")
        assertEquals("The two PINs are different.", m.pinError)
        m.turnOnPin("4821", "4821")
        assertTrue(m.pinOn)
        // The desktop asks for the password after a restart: the PIN is kept in memory only.
        assertFalse(model().pinOn)
        // Without this switch a restart drops the PIN, as checked just above.
        m.switchPinAskAfterRestart(false)
        m.lock()
        m.unlockWithPin("0000")
        // Five tries are allowed; the first miss leaves 4.
        assertEquals("That isn't your PIN. 4 tries left.", m.lockedError)
        m.unlockWithPin("4821")
        assertNotNull(m.keyring)
        val restarted = model()
        assertTrue(restarted.pinOn)
        // Five misses turn the PIN off, and afterwards even the right PIN opens nothing.
        repeat(5) { restarted.unlockWithPin("0000") }
        assertFalse(restarted.pinOn)
        assertEquals("Too many wrong PINs. Use your Keyring password; you can set a PIN again in Settings.", restarted.lockedNotice)
        restarted.unlockWithPin("4821")
        assertNull(restarted.keyring)
    }

    @Test
    fun recoveryKeyRebuildAndThePasswordOffer() {
        val m = model().apply { setUpKey(PW) }
        // The recovery key is read before finishRecovery, for use after the lock.
        val key = m.recoveryKey!!
        m.finishRecovery(); m.lock()
        m.recoverWithKey(key, NEW)
        assertNotNull(m.keyring)
        assertNotNull(model().apply { unlock(NEW) }.keyring)
        // A Keyring whose password is a code offers a password of one's own after an unlock with it.
        m.changeMain(key); m.lock()
        m.unlock(key)
        assertTrue(m.passOffer)
        // "short" fails the 12-character rule; the next password has 19 characters.
        m.usePasswordHere("short")
        assertEquals("Use the password you use for your server (at least 12 characters).", m.passError)
        m.usePasswordHere("my-server-pass-2026")
        assertTrue(m.passOn)
        m.lock()
        m.unlock("my-server-pass-2026")
        assertNotNull(m.keyring)
        m.lock()
        m.unlock("not-my-password")
        // Once a password of one's own is set, the error names both the password and the recovery
        // code.
        assertEquals("That isn't your password or recovery code.", m.lockedError)
        // A damaged Keyring file: each server is opened again under a fresh Keyring.
        val file = File(m.platform.dataDir, "connector.lvconn")
        // Flips the single character in the middle of the file: for a 10-character text, index 5
        // becomes 'B' if it was 'A', and 'A' otherwise.
        file.writeText(file.readText().let { val i = it.length / 2; it.substring(0, i) + (if (it[i] == 'A') 'B' else 'A') + it.substring(i + 1) })
        val damaged = model()
        damaged.unlock(key)
        assertTrue(damaged.connectorDamaged)
        damaged.openEachServer(NEW)
        assertNotNull(damaged.keyring)
        assertFalse(damaged.connectorDamaged)
        assertNotNull(model().apply { unlock(NEW) }.keyring)
    }

    @Test
    fun settingsAutoLockAppsNeverSitesAndKeepingTheKeyring() {
        val m = ready()
        m.setAutoLock(5)
        // The auto-lock minutes survive a restart.
        assertEquals(5, model().autoLockMinutes)
        // Writes the file directly; the model reads it only on reloadAllowedApps.
        File(m.platform.dataDir, "allowed-apps.json").writeText("""[{"key":"lb:org.libre","name":"LibreBackup","fingerprint":"ab"}]""")
        m.reloadAllowedApps()
        assertEquals(listOf("LibreBackup"), m.allowedApps.map { it.name })
        m.removeAllowedApp("lb:org.libre")
        assertTrue(m.allowedApps.isEmpty())
        val never = File(m.platform.dataDir, "browser-never.txt").apply { writeText("shop.example\nbank.example\n") }
        m.neverSites = FileNeverHere(never)
        m.reloadNever()
        m.removeNever("bank.example")
        assertEquals(listOf("shop.example"), m.neverList)
        // Removing a site rewrites the file with the remaining lines.
        assertEquals("shop.example\n", never.readText())
        m.switchKeepKeyring(false)
        assertFalse(model().keepKeyring)
        // Moves the Keyring only when it has not already moved, so the checks below hold in either
        // case.
        if (!m.canGoBack) m.moveKeyringNow()
        assertTrue(m.canGoBack)
        m.goBackKeyring()
        assertFalse(m.canGoBack)
        assertEquals("Your Keyring is the older kind again on this device.", m.moveNote)
    }
}

/*
 * Checks what the desktop app does at start, before any vault is open: the first screen, the tray
 * menu for each lock state, and how a second launch hands its wish to the running one through a
 * note file. It also covers CLI help and exit codes, permission tightening, window bring-forward
 * bookkeeping and the update watcher against a local package feed. Child JVMs get user.home set to
 * the per-test temp folder, so they see only the files the test put there.
 */
package org.elberia.desktop

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.runBlocking
import org.elberia.stubs.UpdateFeed
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.admin.update.DesktopUpdates
import org.zalvotix.admin.update.UpdateOffer
import org.zalvotix.admin.update.UpdateWatcher
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.ui.Screen
import org.zalvotix.vault.ui.desktopModel

class DesktopStartTest {
    @TempDir lateinit var tmp: File

    /** `elberia ARGS` as its own process, with this home and runtime folder: exit code, stdout, stderr. */
    private fun elberia(vararg args: String): Triple<Int, String, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Home and runtime folder both point into tmp, so sockets and per-user files stay there.
        // DISPLAY is removed so the child has no display, and stdin is /dev/null so nothing waits
        // on input.
        val p = ProcessBuilder(listOf(java, "-Duser.home=${tmp.path}", "-cp", System.getProperty("java.class.path"), "org.elberia.desktop.MainKt") + args)
            .apply { environment()["XDG_RUNTIME_DIR"] = File(tmp, "run").apply { mkdirs() }.path; environment().remove("DISPLAY") }
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .start()
        // stdout is read to its end, which returns once the child closes it; only then does
        // waitFor give the exit code.
        val out = p.inputStream.bufferedReader().readText()
        return Triple(p.waitFor(), out, p.errorStream.bufferedReader().readText())
    }

    @Test
    fun startScreenFollowsTheKeyringFile() {
        assertEquals(Screen.Home, desktopModel(File(tmp, "a")).screen)
        // A keyring file at the connector path under home b is enough to make a model there start
        // Locked.
        Keyring.create(FileConnectorStore(File(tmp, "b/.local/share/elberia/connector.lvconn").apply { parentFile.mkdirs() }), "main one", 1000)
        assertEquals(Screen.Locked, desktopModel(File(tmp, "b")).screen)
    }

    @Test
    fun trayMenuByState() {
        var locked = 0
        val labels = { m: List<TrayEntry> -> m.map { (it as? TrayEntry.Item)?.text ?: "-" } }
        // Only the lambda in third position counts, so the click below shows which entry reaches
        // it.
        val on = trayMenu(true, {}, { locked++ }, {}, {})
        assertEquals(listOf("● Unlocked", "-", "Open ElbeRia", "Fill a login", "Lock now", "Quit ElbeRia"), labels(on))
        assertFalse((on[0] as TrayEntry.Item).enabled)
        on.filterIsInstance<TrayEntry.Item>().single { it.text == "Lock now" }.onClick()
        assertEquals(1, locked)
        // The locked menu takes one callback fewer and has no fill or lock items.
        assertEquals(listOf("○ Locked", "-", "Open ElbeRia", "Quit ElbeRia"), labels(trayMenu(false, {}, {}, {})))
    }

    @Test
    fun secondLaunchLeavesTheNoteForTheFirst() {
        val cache = File(tmp, ".cache/elberia").apply { mkdirs() }
        val note = File(cache, "show")
        // While this process holds an exclusive lock on cache/lock, every launch inside the block
        // finds another instance and acts as the second launch, leaving any wish in the note file.
        FileChannel.open(File(cache, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { ch ->
            ch.lock().use {
                assertEquals(0, elberia().first)
                assertFalse(note.exists(), "a bare second launch leaves no note")
                // A path to a file that doesn't exist passes nothing on.
                elberia(File(tmp, "missing.lvault").path)
                assertFalse(note.exists(), "a file that isn't there is no intent")
                elberia("--unlock")
                assertEquals("show\n", note.readText())
                val f = File(tmp, "Keys.LVAULT").apply { writeText("x") }
                // The upper-case extension is still taken, and with --tray and a file together the
                // file wins. The note holds only the open line with the absolute path, so each
                // launch rewrites it rather than appending.
                elberia("--tray", f.path)
                assertEquals("open ${f.absolutePath}\n", note.readText())
            }
        }
    }

    @Test
    fun cliHelpAndNoAppRunning() {
        val (code, out) = elberia("help")
        assertEquals(0, code)
        assertTrue(out.startsWith("elberia: put secrets into ElbeRia"))
        // With no app running, a command that needs it exits 4 and says so on stderr.
        val (none, _, err) = elberia("info", "mail")
        assertEquals(4, none)
        assertTrue(err.contains("isn't running"), err)
    }

    @Test
    fun dataFolderIsMadePrivate() {
        val data = File(tmp, "data").apply { mkdirs() }
        val f = File(data, "settings.txt").apply { writeText("x") }
        Files.setPosixFilePermissions(data.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"))
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
        // Both were widened first; tighten returns what it changed, here the folder and the file,
        // and a second pass finds nothing.
        assertEquals(2, PrivateFiles.tighten(data).size)
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())))
        assertTrue(PrivateFiles.tighten(data).isEmpty())
    }

    @Test
    fun bringForwardThenGoBackMinimisesOnlyWhatWasHidden() {
        val p = DesktopPlatform()
        var fronts = 0
        var minimised = 0
        p.minimise = { minimised++ }
        // front returning false means the window wasn't in front, so bringForward remembers it and
        // only the first goBack minimises; when front returns true, goBack leaves the window
        // alone.
        p.front = { fronts++; false }
        p.bringForward(null)
        p.goBack()
        p.goBack()
        assertEquals(1, fronts)
        assertEquals(1, minimised)
        p.front = { true }
        p.bringForward(null)
        p.goBack()
        assertEquals(1, minimised)
    }

    @Test
    fun updateWatcherAsksTheFeedFromTheConfigFolder() {
        val feed = File(tmp, "feed/elberia").apply { mkdirs() }
        File(feed, "elberia_0.1.79_all.deb").writeText("package")
        val web = UpdateFeed(File(tmp, "feed")).start().web
        val config = File(tmp, "config").apply { mkdirs() }
        File(config, "update-host").writeText(web.base + "\n")
        PrivateFiles.tighten(config)
        // Its path is passed as an installed location. The later watcher gets an empty list, and
        // its update is refused as not installed from its package.
        val installed = File(tmp, "elberia").apply { writeText("") }
        val w = DesktopUpdates.watcher(config, "elberia", "ElbeRia", "elberia", "0.1.78", listOf(installed.path)) {}
        assertTrue(w.checkNow(false))
        assertEquals("0.1.79", w.offer?.version)
        // later() puts the offer off, while newest still keeps the version, even in a new watcher
        // reading the same config folder.
        w.later()
        assertNull(w.offer)
        assertEquals(emptyList<String>(), PrivateFiles.tighten(config), "the kept answer is private")
        val again = DesktopUpdates.watcher(config, "elberia", "ElbeRia", "elberia", "0.1.78", listOf()) {}
        assertNull(again.offer, "put off, after a restart too")
        assertEquals("0.1.79", again.newest?.version)
        runBlocking { again.update(this, again.newest!!) }
        assertTrue(again.error!!.contains("wasn't installed from its package"))
        // 0.1.100 must beat 0.1.79. The offer below shows parts compare as numbers, 100 > 79,
        // where comparing text would rank "100" below "79".
        File(feed, "elberia_0.1.100_all.deb").writeText("newer")
        assertTrue(again.checkNow(true))
        assertEquals("0.1.100", again.offer?.version)
        // A digest the served bytes don't match; the first watcher, which has an installed path,
        // downloads the file and reports it damaged.
        runBlocking { w.update(this, UpdateOffer("0.1.100", "elberia_0.1.100_all.deb", "00".repeat(32))) }
        assertEquals("The download of version 0.1.100 was damaged.", w.error)
        assertFalse(UpdateWatcher.newer("0.1.78", "0.1.78"))
        web.stop()
    }
}

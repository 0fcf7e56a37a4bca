/*
 * Drives device keys, machine pairing, sharing, password changes and account joining on models
 * linked the way the desktop entry links them. linked() gives a socket that answers with one
 * server's JSON, adopts that server, sets the main password and insists on opened access. Each
 * test then works the model against local services: a vault web server, a real sshd, a machine
 * relay, or a second linked model. Every started service pushes its stop onto stops.
 */
package org.zalvotix.vault.ui

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.elberia.desktop.DesktopZalvoTixLink
import org.elberia.stubs.LineSocket
import org.elberia.stubs.MachineRelay
import org.elberia.stubs.Sshd
import org.elberia.stubs.VaultServer
import org.elberia.stubs.Web
import org.elberia.stubs.ZalvoTixApp
import org.elberia.stubs.fetch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.MachineCli
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.UrlHttp
import org.zalvotix.vault.core.MemoryCopyStore
import org.zalvotix.vault.core.VaultItem

/** Devices, machines, sharing, password changes and the account join, from a model joined as Main joins it. */
class AccessSharingTest {
    @TempDir lateinit var tmp: File
    private val stops = ArrayList<() -> Unit>()
    /**
     * Started only on first use, so all models in one test share one vault server; its stop is
     * added at that moment.
     */
    private val web by lazy { Web(0).also { VaultServer().mount(it) }.start().also { w -> stops += { w.stop() } } }
    /**
     * Later services stop first, and runCatching keeps one failing stop from skipping the rest.
     */
    @AfterEach fun stop() = stops.reversed().forEach { runCatching(it) }

    /** A model whose Keyring and first server were made from the ZalvoTix stand-in's one server. */
    private fun linked(who: String, extra: String = ""): VaultModel {
        // extra is spliced after the people array, inside the same server object, so it must begin
        // with a comma and add more keys.
        val app = ZalvoTixApp(Json.parseToJsonElement("""{"servers":[{"id":"zt-$who","name":"Home","serverId":"srv1",
            "address":"127.0.0.1","vaultUrl":"${web.base}","me":{"email":"ann@x.test","name":"Ann"},
            "people":[{"email":"bob@x.test","name":"Bob"}]$extra}]}""").jsonObject)
        // The socket sits under tmp/who, so two linked models in one test never share a path.
        val sock = LineSocket(File(tmp, "$who/run/vaultlink.sock"), answer = app::vaultLink).start().also { s -> stops += { s.stop() } }
        val link = DesktopZalvoTixLink(sock.path)
        val m = desktopModel(File(tmp, "$who/home"), link = link)
        m.useLinkServer(link.servers()!!.single())
        m.mainPassword("main pw")
        assertTrue(m.servers.single().access is Access.Opened)
        return m
    }

    /**
     * Opens the server as a fresh client with only a password, so true means the server itself
     * accepts that password, not just the keyring.
     */
    private fun opens(m: VaultModel, pw: String, email: String = "vault@elberia.invalid") =
        ServerVault(ServerConfig("x", "Home", m.servers.single().conn.addresses.first(), email), UrlHttp(), MemoryCopyStore()).open(pw) is Open.Online

    @Test
    fun devicesAllowedNamedAndRemovedOverSsh() {
        val keys = File(tmp, "sshhome/.ssh/authorized_keys").apply { parentFile.mkdirs() }
        // A second key with a known comment and no passphrase becomes the only authorized key
        // before the model touches the file.
        ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "bob@somewhere", "-f", "$tmp/other").start().waitFor()
        keys.writeText(File(tmp, "other.pub").readText())
        // The ssh session's HOME is sshhome, so the authorized_keys it edits is the file read
        // here.
        val sshd = Sshd(tmp, keys, "SetEnv HOME=$tmp/sshhome").start().also { s -> stops += { s.stop() } }
        val m = linked("ann", ""","port":${sshd.port},"user":"root","hostKeys":["${sshd.hostKey}"],"authorizedKeys":"$keys"""")
        val v = m.servers.single()

        m.allowThisDevice(v)
        assertTrue(sshd.isAlive)
        val rows = m.deviceRows[v.conn.id]!!
        // Field 1 of "type key comment" is the key's base64 text, which must appear in this
        // device's row.
        assertTrue(rows.single { it.thisDevice }.line.contains(m.ownPublic.split(' ')[1]))
        val other = rows.single { !it.known }
        m.nameDevice(v, other, "Bob's PC")
        // Rows are read again after naming and matched by fingerprint, since the old row object is
        // not updated.
        val named = m.deviceRows[v.conn.id]!!.single { it.fingerprint == other.fingerprint }
        assertEquals("Bob's PC", named.name)
        m.removeDevice(v, named)
        assertEquals("Bob's PC can no longer reach Home.", m.deviceMessage[v.conn.id])
        // Removal deletes the line from the file itself, and only this device's row is left.
        assertFalse(keys.readText().contains("bob@somewhere"))
        assertEquals(listOf(true), m.deviceRows[v.conn.id]!!.map { it.thisDevice })
    }

    @Test
    fun machinePairedCheckedReadsItsFolderThenModeAndRemove() {
        val relay = MachineRelay().start().also { r -> stops += { r.web.stop() } }
        val m = linked("ann", ""","relay":"${relay.web.base}","ways":[{"url":"${relay.web.base}","pin":""}]""")
        val v = m.servers.single()
        var folder = ""
        m.createFolder(v, "CI") { folder = it }
        m.save(v, VaultItem("", Kind.LOGIN, "DEPLOY_KEY", secret = "tok3n", username = "ci", folderId = folder))
        val d = m.machines
        d.startAdd(v)
        d.add!!.apply { name = "Build box"; folderId = folder; mode = "allow" }
        d.makeCommandNow(v)
        val out = ByteArrayOutputStream()
        fun cli(vararg a: String) = MachineCli(out, PrintStream(out), false, stateDir = File(tmp, "machine")).run(a.toList())
        // The pairing link is the text between the first two single quotes of the shown command,
        // run through the machine CLI.
        assertEquals(0, cli("machine", "pair", d.add!!.command.substringAfter('\'').substringBefore('\'')))
        // Polling moves the add form to CHECK once the machine appears, and the CLI printed the
        // same fingerprint for a person to compare.
        d.pollNow(v)
        assertEquals(AddStep.CHECK, d.add!!.step)
        assertTrue(out.toString().contains(d.add!!.found!!.fingerprint))
        d.confirmNow(v)
        assertNull(d.add)
        out.reset()
        assertEquals(0, cli("get", "DEPLOY_KEY"))
        // The secret is printed with nothing around it, not even a newline.
        assertEquals("tok3n", out.toString())

        val row = d.rows[v.conn.id]!!.single()
        d.loadReadsNow(v, row)
        assertEquals("Read DEPLOY_KEY", d.reads[row.id]!!.single().text)
        d.setMode(v, row, "ask")
        assertEquals("ask", d.rows[v.conn.id]!!.single().mode)
        d.removeNow(v, row)
        assertTrue(d.rows[v.conn.id]!!.isEmpty())
        // The relay's owner list is empty as well, not only the model's rows.
        assertTrue(fetch("GET", relay.web.base + "/lp/app/v1/owner/machines").second.contains("\"machines\":[]"))
    }

    @Test
    fun shareMadeBobInvitedCheckedSeesItemThenRenamedLeftAndStopped() {
        val ann = linked("ann")
        val bob = linked("bob", ""","vaultEmail":"bob@x.test","memberVault":"ready"""")
        val v = ann.servers.single(); val bv = bob.servers.single()
        val sm = ann.sharing
        var shareId = ""
        sm.create(v, "Ann", "Shared") { shareId = it }
        val folder = sm.of(v).folders(shareId).single().id
        sm.invite(v, shareId, "Bob", listOf(folder))
        val (p, words, _) = sm.checking!!
        assertEquals("bob@x.test", p.email)
        // The words shown for checking equal those the invited model computes for its own key, so
        // the two people can compare them.
        assertEquals(bob.sharing.of(bv).myKeyWords(), words)
        sm.confirm(v)
        assertEquals("Bob is in. They see the shared folders you gave them.", sm.note)
        assertFalse(sm.people[shareId]!!.single { it.email == "bob@x.test" }.needsCheck)

        ann.save(v, VaultItem("", Kind.LOGIN, "Wifi", secret = "hunter2"))
        // move = true takes the item out of own passwords into the shared folder.
        sm.share(v, v.items.single { it.name == "Wifi" }, shareId, listOf(folder), move = true)
        sm.rename(v, shareId, "Annie")
        // The invited model sees the item and the new name only after refreshing.
        bob.refreshServers()
        assertEquals("hunter2", bv.items.single { it.name == "Wifi" }.secret)
        assertEquals("Annie", bob.sharing.of(bv).shares().single().runnerName)

        bob.sharing.leave(bv, shareId)
        bob.refreshServers()
        assertTrue(bob.sharing.of(bv).shares().isEmpty())
        assertTrue(bv.items.none { it.name == "Wifi" })
        sm.stop(v, shareId)
        // Stopping brings the moved item back into own passwords, counted in the note.
        assertEquals("Sharing stopped. 1 item came back into your own passwords.", sm.note)
        assertTrue(sm.of(v).shares().isEmpty())
        assertEquals("hunter2", v.items.single { it.name == "Wifi" }.secret)
    }

    @Test
    fun oneServerThenEveryServerGetsNewPassword() {
        val m = linked("ann")
        val v = m.servers.single()
        // Only this server changes; the keyring gets the new password, and opens() confirms the
        // server accepts it.
        m.changeServerPassword(v, "Brand-new-vault-pw-2026!")
        assertEquals("Brand-new-vault-pw-2026!", m.keyring!!.server(v.conn.id)!!.password)
        assertEquals("Changed. The ElbeRia Keyring has the new one.", m.servers.single().note)
        assertTrue(opens(m, "Brand-new-vault-pw-2026!"))

        // changeAll makes a fresh password for every server; afterwards the old one is refused and
        // access stays opened with the new one.
        m.changeAll(strong = true, own = emptyMap())
        assertEquals(ChangeState.CHANGED, m.changeStates[v.conn.id])
        val now = m.keyring!!.server(v.conn.id)!!.password!!
        assertNotEquals("Brand-new-vault-pw-2026!", now)
        assertTrue(opens(m, now))
        assertFalse(opens(m, "Brand-new-vault-pw-2026!"))
        assertTrue(m.servers.single().access is Access.Opened)
    }

    @Test
    fun joinPromptMovesServerKeysIntoOwnAccount() {
        // An own account made straight on the server, with the same email the link later names as
        // joinEmail.
        val own = ServerVault(ServerConfig("o", "Home", web.base, "ann@x.test"), UrlHttp(), MemoryCopyStore())
        assertTrue(own.create("Ann's master pw") is Open.Online)
        val m = linked("ann", ""","joinEmail":"ann@x.test"""")
        val v = m.servers.single()
        m.save(v, VaultItem("", Kind.ROOT, "Router", secret = "admin1"))
        m.refreshServers()
        assertEquals("ann@x.test", m.joinPrompt!!.email)

        // A wrong master password sets joinError.
        m.joinSubmit("ann@x.test", "wrong")
        assertTrue(m.joinError!!.startsWith("That is not the master password"))
        // The right one clears error and prompt, opens that server's screen and records the email
        // in the keyring; the root item can then be read from the own account.
        m.joinSubmit("ann@x.test", "Ann's master pw")
        assertNull(m.joinError)
        assertNull(m.joinPrompt)
        assertEquals(v.conn.id, (m.screen as Screen.Server).id)
        assertEquals("ann@x.test", m.keyring!!.server(v.conn.id)!!.email)
        assertTrue(own.open("Ann's master pw") is Open.Online)
        assertEquals("admin1", own.items().single { it.kind == Kind.ROOT }.secret)
    }
}

/*
 * Tests the local doors into a running vault model: the CLI socket, the ssh-agent socket, machine
 * pairing through CliMain, the browser native host and browser socket, the browser setup check,
 * and the control socket with its caller admission. Callers are known only by pid. Facts answers
 * the /proc and package questions from a fixed table, and peerOf picks which of four pids
 * connects. model() builds an unlocked keyring with one login, answering() answers the window's
 * question from another thread, and line() sends one JSON line over a Unix socket.
 */
package org.zalvotix.vault.ui

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.channels.Channels
import java.nio.file.Files
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.elberia.desktop.AgentSocket
import org.elberia.desktop.BrowserDoorCheck
import org.elberia.desktop.BrowserSocket
import org.elberia.desktop.CliMain
import org.elberia.desktop.CliSocket
import org.elberia.desktop.ControlSocket
import org.elberia.desktop.DoorFs
import org.elberia.desktop.DoorSocket
import org.elberia.desktop.FileNeverHere
import org.elberia.desktop.NativeHost
import org.elberia.desktop.Peer
import org.elberia.stubs.MachineRelay
import org.elberia.stubs.VaultServer
import org.elberia.stubs.Web
import org.elberia.stubs.fetch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.MachinePairLink
import org.zalvotix.vault.core.SshAgentProtocol
import org.zalvotix.vault.core.VaultItem

/**
 * The uid owning /proc/self is this process's; every peer reports it, so uid checks pass and only
 * the pid decides.
 */
private val ownUid = Files.getAttribute(File("/proc/self").toPath(), "unix:uid") as Int
/**
 * These pids name callers, not processes: Facts maps each to a program path.
 */
private const val BROWSER = 101
private const val ZALVOTIX = 102
private const val STRANGER = 103
private const val EDITION = 104

/** What /proc and dpkg would say of the test's callers: programs under /opt are root's and their package's. */
private object Facts : PeerFacts {
    private val exes = mapOf(BROWSER to BrowserPeer.PROGRAM, ZALVOTIX to PeerCheck.PROGRAM, STRANGER to "/usr/bin/python3", EDITION to "/opt/acme/bin/acme")
    override fun exe(pid: Int) = exes[pid]
    /**
     * Only paths under /opt count as root-owned and out of reach.
     */
    override fun rootOwnedOutOfReach(path: String) = path.startsWith("/opt/")
    override fun ownedByPackage(path: String, pkg: String) = path.startsWith("/opt/$pkg/")
    /**
     * The package is the first folder under /opt, so /opt/acme/bin/acme gives acme.
     */
    override fun packageOf(path: String) = path.removePrefix("/opt/").substringBefore('/')
    override fun sha256(path: String) = "ab".repeat(32)
    override fun uid(pid: Int) = ownUid
    override fun envNames(pid: Int) = emptySet<String>()
    /**
     * Every known pid reports its program followed by the browser argument.
     */
    override fun cmdline(pid: Int) = listOf(exes[pid].orEmpty(), BrowserPeer.ARG)
    override fun programIntact() = true
}

/**
 * Sends one line and reads one reply line. Any failure to reach the socket gives null, which the
 * CLI test below sees as exit code 4.
 */
private fun line(path: File, text: String): String? = runCatching {
    UnixSocketChannel.open(UnixSocketAddress(path)).use { c ->
        Channels.newOutputStream(c).apply { write("$text\n".toByteArray()); flush() }
        Channels.newInputStream(c).bufferedReader().readLine()
    }
}.getOrNull()

private fun json(s: String?) = Json.parseToJsonElement(s!!).jsonObject

class CliDoorsTest {
    @TempDir lateinit var tmp: File
    private val stops = ArrayList<() -> Unit>()
    @AfterEach fun stop() = stops.forEach { it() }

    /** A Keyring with the vault "Home" on a stand-in server, holding the login Mail (ann / s3cret) for mail.example.com. */
    private fun model(): VaultModel {
        val web = Web(0).also { VaultServer().mount(it) }.start().also { w -> stops += { w.stop() } }
        val m = desktopModel(File(tmp, "home"))
        m.setUpKey("Quartz-Harbor-Tulip-7391"); m.finishRecovery()
        m.formName = "Home"; m.formAddress = web.base; m.connect()
        // The URI lets browser look-ups for pages under mail.example.com find this login.
        m.save(m.servers.single(), VaultItem("", Kind.LOGIN, "Mail", secret = "s3cret", username = "ann", uri = "https://mail.example.com"))
        return m
    }

    /** Runs [work] while the person answers the next question in the window. */
    private fun <T> answering(m: VaultModel, yes: Boolean, ten: Boolean = false, work: () -> T): T {
        // A daemon thread polls every 20 ms, for at most 10 s, until the model asks, then answers.
        // Meanwhile work runs on this thread and blocks on that question.
        Thread {
            val end = System.currentTimeMillis() + 10_000
            while (m.controlAsk == null && System.currentTimeMillis() < end) Thread.sleep(20)
            m.answerAsk(yes, ten)
        }.apply { isDaemon = true }.start()
        return work()
    }

    /**
     * The caller's pid is fixed per socket, so one socket can admit the browser helper and another
     * a stranger.
     */
    private fun browserSocket(m: VaultModel, path: File, pid: Int) = BrowserSocket(
        path, BrowserHandler(ModelBrowserPort(m), FileNeverHere(File(tmp, "never.txt"))), Facts, ownUid, peerOf = { Peer(pid, ownUid) },
    ).also { s -> stops += { s.close() } }

    @Test
    fun cliSavesIntoAFolderAfterConsentTenMinutesAndExitCodes() {
        val m = model()
        val sock = File(tmp, "r/cli.sock")
        val cs = CliSocket(sock, CliHandler(ModelCli(m), m.cliGrants), ownUid).also { it.start(); stops += it::close }
        val out = ByteArrayOutputStream()
        // Requests go through line(); stdout is kept and stderr dropped.
        fun cli(vararg a: String) = CliRunner({ line(sock, it) }, { "" }, PrintStream(out), PrintStream(ByteArrayOutputStream()), false, false).run(a.toList())
        assertEquals(0, answering(m, yes = true, ten = true) { cli("new", "db", "--user=root", "--folder=Servers") })
        // A second look-up needs no question, and the lower-case folder name still finds the
        // folder saved as Servers.
        assertEquals(0, cli("info", "db", "--folder=servers"))
        assertTrue("folder: Servers" in out.toString(), out.toString())
        m.cliGrants.clear()
        // Ten minutes for a look-up lets look-ups through, never saves.
        assertEquals(0, answering(m, yes = true, ten = true) { cli("info", "db", "--folder=servers") })
        assertEquals(0, cli("info", "db", "--folder=servers"))
        // Exit codes: refused 1, missing name 2, locked 3, no socket 4.
        assertEquals(1, answering(m, yes = false) { cli("new", "other") })
        assertEquals(2, cli("new"))
        m.lock()
        assertEquals(3, cli("new", "x"))
        cs.close()
        assertEquals(4, cli("new", "x"))
    }

    @Test
    fun agentListsTheCliKeySignsAfterConsentAndNothingWhileLocked() {
        val m = model()
        val made = json(CliHandler(ModelCli(m), m.cliGrants).let { h -> answering(m, yes = true) { h.handle("""{"v":1,"op":"sshnew","name":"deploy"}""", "sh") } })
        assertTrue(made["publicKey"]!!.jsonPrimitive.content.startsWith("ssh-ed25519 "))
        val sock = File(tmp, "r/agent.sock")
        AgentSocket(sock, SshAgentProtocol(ModelCli(m).agent()), ownUid).also { it.start(); stops += it::close }
        // ssh-agent framing is a 4-byte big-endian length, then the body; the reply's own length
        // is read and dropped.
        fun agent(vararg parts: ByteArray): DataInputStream = UnixSocketChannel.open(UnixSocketAddress(sock)).let { c ->
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            DataOutputStream(Channels.newOutputStream(c)).apply { writeInt(body.size); write(body); flush() }
            DataInputStream(Channels.newInputStream(c)).also { it.readInt() }
        }
        // SSH string: a 4-byte big-endian length, then the bytes; 7 bytes get 00 00 00 07.
        fun str(b: ByteArray) = ByteArray(4) { (b.size shr (24 - 8 * it)).toByte() } + b
        fun DataInputStream.str() = ByteArray(readInt()).also { readFully(it) }
        // Request identities (11) answers with 12 and a count of one key.
        val ids = agent(byteArrayOf(11))
        assertEquals(12, ids.read()); assertEquals(1, ids.readInt())
        // Each identity is the key blob, then its comment.
        val blob = ids.str(); assertEquals("deploy", String(ids.str()))
        val data = "to sign".toByteArray()
        // Sign request (13) carries the key blob, the data and 4 zero flag bytes, and waits for
        // consent.
        val signed = answering(m, yes = true) { agent(byteArrayOf(13), str(blob), str(data), ByteArray(4)) }
        assertEquals(14, signed.read())
        // The response string holds the algorithm name, then the signature; the first str() skips
        // the name.
        val sig = DataInputStream(ByteArrayInputStream(signed.str())).apply { str() }.str()
        // An Ed25519 key blob ends with the 32-byte public key.
        val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(blob.copyOfRange(blob.size - 32, blob.size))); update(data, 0, data.size) }
        assertTrue(v.verifySignature(sig))
        m.lock()
        // While locked, the agent lists zero keys.
        assertEquals(0, agent(byteArrayOf(11)).apply { read() }.readInt())
    }

    @Test
    fun machineWordsPairWithTheRelayThroughCliMain() {
        testHome(File(tmp, "machine"))
        val relay = MachineRelay().start().also { r -> stops += { r.web.stop() } }
        val code = json(fetch("POST", relay.web.base + "/lp/app/v1/owner/machines/code", """{"name":"ci","mode":"allow"}""").second)["code"]!!.jsonPrimitive.content
        val was = System.out
        // CliMain prints to System.out, which is silenced here and restored in finally.
        System.setOut(PrintStream(ByteArrayOutputStream()))
        try {
            assertEquals(0, CliMain.run(arrayOf("machine", "pair", MachinePairLink(relay.web.base, null, code).text())))
            assertEquals(0, CliMain.run(arrayOf("machine", "status")))
            assertEquals(0, CliMain.run(arrayOf("machine", "forget")))
            // After forget, list exits 3.
            assertEquals(3, CliMain.run(arrayOf("list")))
        } finally { System.setOut(was) }
    }

    @Test
    fun nativeHostSaysNotRunningThenStartsTheAppForOpen() {
        val m = model()
        val path = File(tmp, "r/browser.sock")
        val b = browserSocket(m, path, BROWSER)
        // Native-messaging frame: a 4-byte little-endian length, then the JSON; 20 bytes give 14
        // 00 00 00.
        fun frame(s: String) = s.toByteArray().let { ByteArray(4) { i -> (it.size shr (8 * i)).toByte() } + it }
        val input = ByteArrayInputStream(frame("""{"id":7,"op":"hello"}""") + frame("""{"id":8,"op":"open"}""") + frame("""{"id":9,"op":"hello"}"""))
        val out = ByteArrayOutputStream()
        // The socket is started only by the open request, so the first hello finds nothing
        // listening.
        NativeHost.run(input, out, path, { b.start() }, NativeHost.Timing(listOf(0L), 5_000L, 50L, 5_000L))
        val replies = DataInputStream(ByteArrayInputStream(out.toByteArray())).let { d ->
            List(3) { ByteArray(Integer.reverseBytes(d.readInt())).also(d::readFully).let(::String) }
        }
        assertEquals("""{"hv":"0.1.78","id":7,"ok":false,"state":"notrunning"}""", replies[0])
        assertEquals("ready", json(replies[1])["state"]!!.jsonPrimitive.content)
        assertEquals("true", json(replies[2])["ok"]!!.jsonPrimitive.content)
    }

    @Test
    fun browserSocketServesTheAdmittedHelperAndRefusesOthers() {
        val m = model()
        val path = File(tmp, "r/browser.sock")
        browserSocket(m, path, BROWSER).start()
        // A page under the login's site lists it, and fill by id returns user and password.
        val logins = json(line(path, """{"id":1,"op":"logins","site":"https://mail.example.com/in"}"""))["logins"]!!.jsonArray
        val id = logins.single().jsonObject["id"]!!.jsonPrimitive.content
        val fill = json(line(path, """{"id":2,"op":"fill","site":"https://mail.example.com/in","loginId":"$id"}"""))
        assertEquals("ann", fill["username"]!!.jsonPrimitive.content)
        assertEquals("s3cret", fill["password"]!!.jsonPrimitive.content)
        val other = File(tmp, "r/other.sock")
        browserSocket(m, other, STRANGER).start()
        assertEquals("""{"ok":false,"state":"refused"}""", line(other, """{"id":3,"op":"hello"}"""))
    }

    @Test
    fun doorCheckRepairsTheManifestAndAsksToTurnTheHelperOn() {
        val files = HashMap<String, String>()
        val fs = object : DoorFs {
            // One browser config folder exists; the extension files and an executable host are
            // present.
            override fun isDir(path: String) = path == "/h/.config/chromium"
            override fun exists(path: String) = path in files || path.startsWith(BrowserDoorCheck.EXT) || path == BrowserDoorCheck.CRX
            override fun isExecutable(path: String) = path == BrowserDoorCheck.HOST
            override fun read(path: String) = files[path]
            override fun write(path: String, text: String) = true.also { files[path] = text }
        }
        val mine = "/h/.config/chromium/NativeMessagingHosts/${BrowserDoorCheck.MANIFEST_NAME}"
        // A wrong manifest: a foreign path and no allowed origins.
        files[mine] = """{"name":"org.elberia.helper","path":"/tmp/evil","allowed_origins":[]}"""
        // The check rewrites the manifest correctly but still asks to turn the helper on.
        val r = BrowserDoorCheck.run(fs, "/h", DoorSocket({ true }, { false }), seenBefore = true)
        assertEquals(DoorProblem.TURN_ON, r.problem)
        assertTrue(BrowserDoorCheck.manifestRight(files[mine]))
        // Once the extension file is in the system extensions folder, nothing is left to heal or
        // report.
        files["/usr/share/chromium/extensions/${BrowserDoorCheck.ID}.json"] = "{}"
        val again = BrowserDoorCheck.run(fs, "/h", DoorSocket({ true }, { false }), seenBefore = true)
        assertEquals(DoorProblem.NONE, again.problem); assertTrue(again.healed.isEmpty())
    }

    @Test
    fun controlSocketServesGenuineZalvoTixAndRefusesOthers() {
        val m = model()
        // peerOf reads pid on each connection, so changing it changes who later calls come from.
        var pid = ZALVOTIX
        val path = File(tmp, "r/control.sock")
        ControlSocket(path, ControlHandler(ModelControl(m)), Facts, ownUid, { false }, peerOf = { Peer(pid, ownUid) })
            .also { it.start(); stops += it::close }
        // Each request is a JSON line with the method and its own JSON as a string.
        fun call(method: String, req: String = "{}") = json(line(path, Json.encodeToString(mapOf("method" to method, "json" to req))))
        val sid = call("servers")["servers"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content
        assertEquals("true", call("save", """{"serverId":"$sid","records":[{"kind":"disk","value":"d1sk"}]}""")["ok"].toString())
        // The model answers its own asks, so the disk read returns the password.
        m.autoAnswer = true
        assertEquals("d1sk", call("disk", """{"serverId":"$sid","task":"unlock"}""")["password"]!!.jsonPrimitive.content)
        pid = STRANGER
        // A caller whose program is not the expected one is refused.
        assertEquals("refused", call("hello")["error"]!!.jsonPrimitive.content)
    }

    @Test
    fun newAppIsAdmittedInTheWindowAndAParkedReadWaitsForAllow() {
        val m = model()
        var pid = ZALVOTIX
        val path = File(tmp, "r/control.sock")
        // Admission reads and writes allowedAppsFile; the ask callback reloads allowed apps once
        // the window has answered.
        val editions = EditionPeers({ m.allowedAppsFile.all() }, m.allowedAppsFile, PendingAllows({ System.currentTimeMillis() }, { "n" }),
            { who -> m.askEdition(who).also { m.reloadAllowedApps() } })
        ControlSocket(path, ControlHandler(ModelControl(m)), Facts, ownUid, { false }, peerOf = { Peer(pid, ownUid) }, editions = editions)
            .also { it.start(); stops += it::close }
        fun call(method: String, req: String = "{}") = json(line(path, Json.encodeToString(mapOf("method" to method, "json" to req))))
        val sid = call("servers")["servers"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content
        call("save", """{"serverId":"$sid","records":[{"kind":"root","value":"r00t"}]}""")
        pid = EDITION
        val card = """{"edition":{"name":"Acme","ask":true}}"""
        // An edition that asks to come in waits for the window's answer.
        assertEquals("waiting", call("hello", card)["state"]!!.jsonPrimitive.content)
        val end = System.currentTimeMillis() + 10_000
        while (m.editionAsk == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("Acme", m.editionAsk!!.who.name)
        m.answerEdition(true)
        // Waits, under the same deadline, until the allow reaches the file.
        while (m.allowedAppsFile.all().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        m.screenOn = false
        val root = """{"serverId":"$sid","task":"update"}"""
        // With the screen off, a root read is parked: it is answered "ask", with a pending gate
        // entry of kind root.
        assertEquals("ask", call("root", root)["error"]!!.jsonPrimitive.content)
        assertEquals("root", m.gate.pending!!.kind)
        m.allowPending()
        // After allowing, the same read returns the password.
        assertEquals("r00t", call("root", root)["password"]!!.jsonPrimitive.content)
    }
}

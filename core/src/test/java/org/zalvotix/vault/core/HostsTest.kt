package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.KeyStore
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.elberia.stubs.BackupPairingService
import org.elberia.stubs.MachineRelay
import org.elberia.stubs.Sshd
import org.elberia.stubs.VaultServer
import org.elberia.stubs.Web
import org.elberia.stubs.fetch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The core's clients against the stand-ins in stubs/ and a local OpenSSH server. */
class HostsTest {
    @TempDir lateinit var tmp: File

    @Test
    fun vaultMadeItemSavedAndReadAfterSecondOpen() {
        val web = Web(0).also { VaultServer().mount(it) }.start()
        try {
            val keyring = Keyring.create(MemoryConnectorStore(), "main", 1000)
            val cfg = ServerConfig("s1", "Home", web.base)
            val first = ServerVault(cfg, UrlHttp(), MemoryCopyStore())
            assertEquals(Probe.NO_VAULT, first.probe())
            assertTrue(first.create("vault pw") is Open.Online)
            ServerAccess.addBack(keyring, cfg, "vault pw")
            val saved = first.save(VaultItem("", Kind.LOGIN, "Mail", secret = "s3cret", username = "ann")) as Saved.Done

            val second = ServerVault(keyring.server("s1")!!.config(), UrlHttp(), MemoryCopyStore())
            assertEquals(Probe.FOUND, second.probe())
            assertTrue(ServerAccess(second, keyring).openFromConnector() is Access.Opened)
            val read = second.items().single { it.name == "Mail" }
            assertEquals("s3cret" to "ann", read.secret to read.username)
            assertTrue(second.save(read.copy(secret = "newer")) is Saved.Done)
            assertTrue(first.save(saved.item.copy(secret = "stale")) is Saved.ServerWon)
            assertTrue(ServerAccess(ServerVault(cfg, UrlHttp(), MemoryCopyStore()), null).type("wrong") is Access.NeedsPassword)

            // A password change that brings new key settings logs in with them afterwards.
            val account = BwClient(UrlHttp(), web.base); val before = Kdf.pbkdf2(5000); val after = Kdf(1, 2, 16, 1)
            val userKey = account.register("kdf@x", "old pw", before)
            account.login("kdf@x", BwCrypto.masterKey("old pw", "kdf@x", before), "old pw")
            account.changePassword("kdf@x", "old pw", before, "new pw", after, userKey)
            assertEquals(after, account.prelogin("kdf@x"))
            account.login("kdf@x", BwCrypto.masterKey("new pw", "kdf@x", after), "new pw")
        } finally { web.stop() }
    }

    @Test
    fun backupPairedThenKeyringPutAndGotOverSsh() {
        val sshd = Sshd(tmp, File(tmp, "authorized_keys"), "SetEnv BACKUPSERVER_DATA=$tmp/box/data").start()
        val svc = BackupPairingService("127.0.0.1", sshd.port, System.getProperty("user.name"), listOf(sshd.hostKey), sshd.authorizedKeys).start()
        try {
            val link = BackupPairing.parseLink(svc.link(svc.code()))!!
            val (login, why) = BackupPairing.redeem(PinnedHttp(link), link, "desk", null)
            assertNull(why)
            assertEquals("That code isn't right, or it has run out.", BackupPairing.redeem(PinnedHttp(link), link, "desk", null).second)

            val keyring = Keyring.create(MemoryConnectorStore(), "main", 1000)
            keyring.backup = SshConnectorBackup(SshjExec(login!!))
            keyring.put(ConnServer("s1", "Home", listOf("https://home.example"), password = "pw1"))
            assertFalse(keyring.backupPending)
            val (back, problem) = Keyring.restore(MemoryConnectorStore(), SshConnectorBackup(SshjExec(login)), "main", 1000)
            assertNull(problem)
            assertEquals("pw1", back!!.server("s1")!!.password)
        } finally { svc.web.stop(); sshd.stop() }
    }

    @Test
    fun machinePairedThenGetsItsItem() {
        val relay = MachineRelay().start()
        fun owner(method: String, path: String, body: String? = null) =
            Json.parseToJsonElement(fetch(method, relay.web.base + "/lp/app/v1/owner/machines" + path, body).second).jsonObject
        try {
            val code = owner("POST", "/code", """{"name":"ci","mode":"allow"}""")["code"]!!.jsonPrimitive.content
            val out = ByteArrayOutputStream()
            fun cli(vararg args: String) = MachineCli(out, PrintStream(ByteArrayOutputStream()), false, stateDir = tmp).run(args.toList())
            assertEquals(0, cli("machine", "pair", MachinePairLink(relay.web.base, null, code).text()))

            val m = owner("GET", "")["machines"]!!.jsonArray.single().jsonObject
            fun key(k: String) = BwCrypto.unb64(m[k]!!.jsonPrimitive.content)
            val id = m["id"]!!.jsonPrimitive.content
            val locker = MachineLocker(id, MachinePublic(key("signPub"), key("boxPub")))
            val item = MachineItem("i1", "DEPLOY_KEY", "login", "ci", "tok3n", "", emptyMap(), "r1")
            fun run(vararg c: String) = assertEquals(0, ProcessBuilder(*c).directory(tmp).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor())
            val ks = File(tmp, "ks.jks")
            run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-storetype", "JKS", "-keystore", ks.path,
                "-storepass", "pw123456", "-keypass", "pw123456", "-alias", "rel", "-keyalg", "RSA", "-dname", "CN=t")
            // The release keystore is kept as save-file keeps a file, its password in the "password" field.
            val kept = MachineItem("k1", "RELEASE_KS", "note", "", "", FileNote.make("ks.jks", ks.readBytes())!!.text,
                mapOf("password" to "pw123456"), "r1")
            val index = locker.index(MachineIndex("CI", listOf(MachineIndex.Entry("i1", "DEPLOY_KEY", "login", false),
                MachineIndex.Entry("k1", "RELEASE_KS", "note", true))))
            owner("PUT", "/$id/folder", """{"ids":["i1","k1"],"index":"$index","items":{"i1":"${locker.item(item)}","k1":"${locker.item(kept)}"}}""")
            out.reset()
            assertEquals(0, cli("get", "DEPLOY_KEY"))
            assertEquals("tok3n", out.toString())
            assertEquals(1, cli("get", "OTHER"))

            // An empty app with only a manifest, made once with Debian's aapt.
            File(tmp, "t.apk").writeBytes(javaClass.getResourceAsStream("/unsigned.apk")!!.readBytes())
            out.reset()
            assertEquals(0, cli("sign-apk", "RELEASE_KS", "$tmp/t.apk", "$tmp/s.apk"))
            val cert = KeyStore.getInstance("JKS").apply { ks.inputStream().use { load(it, null) } }.getCertificate("rel").encoded
            assertEquals("Certificate SHA-256: ${MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }}\n", out.toString())
            run("apksigner", "verify", "s.apk")
            // A second sign never overwrites what the first one made.
            val signed = File(tmp, "s.apk").readBytes()
            assertEquals(1, cli("sign-apk", "RELEASE_KS", "$tmp/t.apk", "$tmp/s.apk"))
            assertTrue(signed.contentEquals(File(tmp, "s.apk").readBytes()))
        } finally { relay.web.stop() }
    }
}

package org.zalvotix.vault.core

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackupFilesTest {
    private val login = VaultItem("i1", Kind.LOGIN, "Mail", "s3cret", "ann", "https://mail.example", totp = "JBSWY3DPEHPK3PXP")
    private val note = VaultItem("i2", Kind.NOTE, "Door", notes = "code 1234", folderId = "f1")

    @Test
    fun lvaultRoundTripAndWrongPassword() {
        val ring = ConnectorData(listOf(ConnServer("s1", "Home", listOf("https://home.example"), password = "pw1")))
        val lv = Lvault(LvaultKdf(memoryKiB = 1024, iterations = 1))
        val text = lv.write(LvaultContents(LvaultKind.BOTH, "2026-01-02", ring,
            listOf(SavedServer("Home", listOf("https://home.example"), "a@b.c", "pw1", listOf(login)))), "file pass")
        assertEquals(LvaultKind.BOTH, lv.peek(text))
        val ok = Lvault().open(text, "file pass") as LvaultOpen.Ok
        assertEquals("pw1", ok.contents.keyring!!.servers.single().password)
        val back = ok.contents.servers.single().items.single()
        assertTrue(back.sameContent(login))
        assertSame(LvaultOpen.WrongPassword, Lvault().open(text, "file pasS"))
        assertSame(LvaultOpen.WrongPassword, Lvault().open(text.replace(" both ", " vaults "), "file pass"))
    }

    @Test
    fun keyringFileAndRecoveryKey() {
        val f = File(Files.createTempDirectory("kr").toFile(), "keyring")
        val k = Keyring.create(FileConnectorStore(f), "main one", 1000)
        k.put(ConnServer("s1", "Home", listOf("https://home.example"), password = "pw1"))
        val rk = k.makeRecoveryKey()

        val (again, _) = Keyring.open(FileConnectorStore(f), "main one", 1000)
        assertEquals("pw1", again!!.server("s1")!!.password)
        assertEquals(ConnectorProblem.WRONG_MAIN, Keyring.open(FileConnectorStore(f), "main two", 1000).second)

        val (rec, _) = Keyring.openWithRecovery(FileConnectorStore(f), rk.lowercase(), "main two", 1000)
        assertEquals("pw1", rec!!.server("s1")!!.password)
        assertEquals("pw1", Keyring.open(FileConnectorStore(f), "main two", 1000).first!!.server("s1")!!.password)
    }

    @Test
    fun bitwardenExportImportPlainAndProtected() {
        val plain = BitwardenExport.json(listOf(login, note), mapOf("f1" to "Home"))
        val r = BitwardenImport.parse(plain)!!
        assertEquals(listOf("Mail", "Door"), r.items.map { it.name })
        assertEquals(listOf("", "Home"), r.folders)
        assertEquals("s3cret", r.items[0].secret)
        assertEquals("https://mail.example", r.items[0].uri)
        assertEquals("JBSWY3DPEHPK3PXP", r.items[0].totp)
        assertEquals("code 1234", r.items[1].notes)

        val salt = "c2FsdHNhbHRzYWx0"
        val key = BwCrypto.stretch(BwCrypto.pbkdf2("export pw".toByteArray(), salt.toByteArray(), 5000))
        val locked = buildJsonObject {
            put("encrypted", true); put("passwordProtected", true); put("salt", salt)
            put("kdfType", 0); put("kdfIterations", 5000); put("data", BwCrypto.encrypt(plain, key))
        }.toString()
        assertEquals(listOf("Mail", "Door"), BitwardenImport.parse(locked, "export pw")!!.items.map { it.name })
        assertNull(BitwardenImport.parse(locked, "other"))
        assertNull(BitwardenImport.parse(locked))

        val hashed = MessageDigest.getInstance("SHA-256").digest(salt.toByteArray())
        val argon = BwCrypto.stretch(BwCrypto.argon2id("export pw".toByteArray(), hashed, 3, 16 * 1024, 2))
        val lockedArgon = buildJsonObject {
            put("encrypted", true); put("passwordProtected", true); put("salt", salt); put("kdfType", 1)
            put("kdfIterations", 3); put("kdfMemory", 16); put("kdfParallelism", 2); put("data", BwCrypto.encrypt(plain, argon))
        }.toString()
        assertEquals(listOf("Mail", "Door"), BitwardenImport.parse(lockedArgon, "export pw")!!.items.map { it.name })
    }
}

package org.zalvotix.admin

import java.io.File
import java.nio.channels.Channels
import jnr.unixsocket.UnixServerSocketChannel
import jnr.unixsocket.UnixSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.admin.platform.DesktopVaultLink
import org.zalvotix.admin.vpn.EditionWire
import org.zalvotix.admin.vpn.VaultLinkRequest
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultWire

class WireTest {
    @Test
    fun controlSocket() {
        val json = """{"serverId":"s1","records":[{"kind":"disk","value":"pw"}],"edition":{"name":"Forge","ask":true},"later":1}"""
        val req = VaultWire.parseRequest(json)!!
        assertEquals("s1", req.serverId)
        assertEquals("pw", req.records.single().value)
        assertEquals("", req.records.single().label)
        assertEquals("Forge", EditionWire.parse(json)!!.name)
        assertTrue(EditionWire.parse(json)!!.ask)
        assertNull(VaultWire.parseRequest("[1,2]"))

        val out = Json.parseToJsonElement(VaultWire.reply(VaultReply(false, "not-allowed", state = "waiting"))).jsonObject
        assertEquals(setOf("ok", "error", "state"), out.keys)
        assertEquals("false", out["ok"]!!.jsonPrimitive.content)
    }

    @Test
    fun vaultLinkSocket(@TempDir dir: File) {
        val path = File(dir, "vaultlink.sock")
        val server = UnixServerSocketChannel.open().apply { socket().bind(UnixSocketAddress(path)) }
        var heard = ""
        val app = Thread {
            server.accept().use { c ->
                heard = Channels.newInputStream(c).bufferedReader().readLine()
                Channels.newOutputStream(c).write((
                    """{"ok":true,"autoVaults":false,"servers":[{"id":"l1","name":"Home","serverId":"srv-1","owned":true,""" +
                        """"standbys":[{"id":"b","address":"10.0.0.3","port":8443,"order":1}],"new":"x"}]}""" + "\n").toByteArray())
            }
        }.apply { isDaemon = true; start() }
        val r = DesktopVaultLink.call(path, "allowkey", VaultLinkWire.request(VaultLinkRequest("srv-1", publicKey = "ssh-ed25519 AAAA")))!!
        app.join(5000)
        server.close()

        val sent = Json.parseToJsonElement(heard).jsonObject
        assertEquals("allowkey", sent["method"]!!.jsonPrimitive.content)
        val body = Json.parseToJsonElement(sent["json"]!!.jsonPrimitive.content).jsonObject
        assertEquals(mapOf("serverId" to "srv-1", "publicKey" to "ssh-ed25519 AAAA"), body.mapValues { it.value.jsonPrimitive.content })
        assertTrue(r.ok)
        assertFalse(r.autoVaults)
        val s = r.servers!!.single()
        assertEquals("srv-1", s.serverId)
        assertEquals(8443, s.standbys.single().port)
        assertNull(DesktopVaultLink.call(File(dir, "none.sock"), "servers", ""))
    }

    @Test
    fun lpnetWhere() {
        val r = VaultLinkWire.parseReply(
            """{"id":1,"ok":true,"where":{"known":true,"name":"Home","vaultUrl":"https://10.8.0.2:8443","ways":[{"url":"https://10.8.0.2:8443","pin":"AB:CD"}]}}""",
        )!!
        assertTrue(r.ok)
        assertTrue(r.where!!.known)
        assertEquals("AB:CD", r.where!!.ways.single().pin)
        assertNull(VaultLinkWire.parseReply("not json"))
    }
}

/*
 * Runs one whole pairing and sync round between two devices over a local TCP server. A host
 * Keyring holding one server answers a join request with a six-digit code, and the host approves
 * it by ticket. The client then adopts the sealed Keyring and syncs a new server back to the host.
 * The last two syncs check that a peer with another secret is refused and that a Keyring made from
 * "another main" gets NeedsMain.
 */
package org.zalvotix.vault.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncTest {
    @Test
    fun pairingCodeJoinAndSyncOverTcp() {
        val host = Keyring.create(MemoryConnectorStore(), "main", 1000)
        host.put(ConnServer("s1", "Home", listOf("https://home.example"), password = "pw1"))
        val hostBook = PeerBook(null)
        val sh = SyncHost({ host }, hostBook, "desk", { "main" })
        // Port 0 lets the server take a free port, and the value start() returns is what the
        // transport dials.
        TcpSyncServer(sh, "127.0.0.1", 0).use { server ->
            val t = TcpTransport("127.0.0.1", server.start())
            val book = PeerBook(null)
            val client = SyncClient(book, "laptop")
            val j = client.requestJoin(t, "127.0.0.1", 47190)!!
            val asked = sh.waiting().single()
            assertTrue(Regex("[0-9]{6}").matches(j.code))
            assertEquals(asked.code, j.code)
            assertEquals("laptop", asked.name)
            // Until approve runs, polling the same join must still report Waiting.
            assertSame(SyncClient.Poll.Waiting, client.poll(t, j))
            assertTrue(sh.approve(asked.ticket))
            val ok = client.poll(t, j) as SyncClient.Poll.Approved
            assertEquals("desk", ok.hostName)

            val (mine, _) = Keyring.adopt(MemoryConnectorStore(), ok.sealed, "main", 1000)
            assertEquals("pw1", mine!!.server("s1")!!.password)
            val peer = SyncPeer(ok.hostId, ok.hostName, ok.secret, "127.0.0.1", 0)
            book.add(peer)
            mine.put(ConnServer("s2", "Work", listOf("https://work.example"), password = "pw2"))
            // The s2 added on the client reaches the host through this sync, as the next line
            // checks on the host Keyring.
            assertSame(SyncOutcome.Same, client.sync(t, peer, mine))
            assertEquals("pw2", host.server("s2")!!.password)

            // Same host id but a secret other than the one the host handed out, so the host must
            // refuse it.
            val stranger = SyncPeer(ok.hostId, "desk", BwCrypto.b64(ByteArray(32)), null, 0)
            assertSame(SyncOutcome.Refused, client.sync(t, stranger, mine))
            val other = Keyring.create(MemoryConnectorStore(), "another main", 1000)
            assertSame(SyncOutcome.NeedsMain, client.sync(t, peer, other))
        }
    }
}

package org.elberia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.zalvotix.vault.ui.TypeSequence
import org.zalvotix.vault.ui.TypeStep

/**
 * FillTyper that types through the XDG RemoteDesktop portal over dbus-java.
 * The restore token handed out on approval is stored, so later sessions can
 * be restored without asking again.
 */
class PortalTyper(
    private val conn: DBusConnection,
    private val tokenFile: File,
) : FillTyper {

    /**
     * The request object path is built from the unique bus name with ':' dropped and '.' turned
     * into '_', so ":1.42" becomes "1_42".
     */
    private val sender = conn.uniqueName.removePrefix(":").replace('.', '_')
    private fun rd() = conn.getRemoteObject(
        "org.freedesktop.portal.Desktop", "/org/freedesktop/portal/desktop",
        PortalRemoteDesktop::class.java
    )

    /**
     * This gives "lv" plus 12 hex characters, 14 in all, usable as a handle token.
     */
    private fun token() = "lv" + UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * This only checks that a non-empty restore token is stored; it does not ask the portal.
     */
    override fun allowed(): Boolean = tokenFile.isFile && tokenFile.length() > 0

    /** Call a portal method and wait for its Response signal. */
    private fun request(
        token: String, timeout: Long, send: () -> DBusPath
    ): Pair<Int, Map<String, Variant<*>>>? {
        // This is the path the portal is expected to use for this token; actualPath covers a
        // different path returned by the call.
        val mine = "/org/freedesktop/portal/desktop/request/$sender/$token"
        val fut = CompletableFuture<Pair<Int, Map<String, Variant<*>>>>()
        var actualPath = mine
        val handler = DBusSigHandler<PortalRequest.Response> { sig ->
            if (sig.path == mine || sig.path == actualPath)
                fut.complete(sig.code.toInt() to sig.results)
        }
        // The handler is registered before the call, so a Response that arrives before send()
        // returns is still caught.
        conn.addSigHandler(PortalRequest.Response::class.java, handler)
        return try {
            actualPath = send().path
            // A timeout, a failed call or any other exception yields null; the handler is removed
            // in every case.
            fut.get(timeout, TimeUnit.SECONDS)
        } catch (_: Exception) { null }
        finally { runCatching { conn.removeSigHandler(PortalRequest.Response::class.java, handler) } }
    }

    /** Open a (possibly pre-authorized) session; null = denied or needs asking. */
    private fun open(): DBusPath? {
        val t1 = token()
        val (c1, res1) = request(t1, 10) { rd().CreateSession(mapOf(
            "handle_token" to Variant(t1),
            "session_handle_token" to Variant(token()),
        )) } ?: return null
        // Any non-zero response code means the step was cancelled or failed.
        if (c1 != 0) return null
        val session = DBusPath(
            (res1["session_handle"]?.value ?: return null).toString()
        )
        // SelectDevices with the stored token: restored permission needs NO dialog.
        val t2 = token()
        val sel = hashMapOf<String, Variant<*>>(
            "handle_token" to Variant(t2),
            "types" to Variant(UInt32(1)),            // KEYBOARD
            "persist_mode" to Variant(UInt32(2)),     // persist until revoked
        )
        // An unreadable or empty token file sends no restore_token, so Start will ask the user.
        runCatching { tokenFile.readText().trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let { sel["restore_token"] = Variant(it) }
        val (c2, _) = request(t2, 10) { rd().SelectDevices(session, sel) } ?: return close(session)
        if (c2 != 0) return close(session)

        // Start -- a restored permission passes silently; otherwise the desktop asks.
        val t3 = token()
        // The longer wait leaves time for the user to answer the permission dialog.
        val (c3, res3) = request(t3, 120) {
            rd().Start(session, "", mapOf("handle_token" to Variant(t3)))
        } ?: return close(session)
        // Deleting the token makes allowed() false until a new approval is saved.
        if (c3 != 0) { tokenFile.delete(); return close(session) }   // revoked/declined
        (res3["restore_token"]?.value as? String)
            ?.takeIf { it.isNotEmpty() }
            ?.let { saveToken(it) }
        return session
    }

    /**
     * Any failure is swallowed; setting POSIX permissions throws on file systems without them.
     */
    private fun saveToken(t: String) = runCatching {
        tokenFile.parentFile.mkdirs()
        tokenFile.writeText(t)
        Files.setPosixFilePermissions(
            tokenFile.toPath(), PosixFilePermissions.fromString("rw-------"))
    }

    /**
     * This always returns null, so callers can write "return close(session)".
     */
    private fun close(s: DBusPath): DBusPath? {
        runCatching {
            conn.getRemoteObject("org.freedesktop.portal.Desktop", s.path,
                PortalSession::class.java).Close()
        }
        return null
    }

    override fun allow(): Boolean {
        val s = open() ?: return false
        // The session is opened only to get approval and save the token, then closed at once.
        close(s); return true
    }

    override fun type(steps: List<TypeStep>): Boolean {
        val s = open() ?: return false
        // The session is closed in the finally block whether typing succeeds or fails.
        try {
            val r = rd()
            Thread.sleep(250)   // short pause before the first key
            for (step in steps) when (step) {
                is TypeStep.Text -> {
                    // the keysym ints are wiped once typed
                    val syms = TypeSequence.keysyms(step.text).toIntArray()
                    // The array is zeroed in the finally block, even when a key send throws.
                    try { for (sym in syms) typeKey(r, s, sym) } finally { syms.fill(0) }
                }
                // These are the standard X11 keysyms for Tab and Return.
                TypeStep.Tab -> typeKey(r, s, TypeSequence.TAB)
                TypeStep.Enter -> typeKey(r, s, TypeSequence.RETURN)
                is TypeStep.Pause -> Thread.sleep(step.ms.toLong())
            }
            return true
        } catch (_: Exception) {
            // Keys already sent before a failure stay typed.
            return false
        } finally { close(s) }
    }

    private fun typeKey(r: PortalRemoteDesktop, s: DBusPath, sym: Int) {
        // State 1 presses the key and state 0 releases it.
        r.NotifyKeyboardKeysym(s, emptyMap(), sym, UInt32(1))   // press
        r.NotifyKeyboardKeysym(s, emptyMap(), sym, UInt32(0))   // release
        Thread.sleep(6)   // short gap between keys
    }
}

/*
 * Tests desktop auto-type against a stub vault server that is started for each test instance and
 * stopped after each test. One test builds a model with a saved login and note, locks it, and
 * checks that filling blocks on a background thread until unlock, then offers only logins. The
 * other checks that the press-Enter choice survives a new instance and how type sequences are laid
 * out.
 */
package org.elberia.desktop

import java.io.File
import kotlin.concurrent.thread
import org.elberia.stubs.VaultServer
import org.elberia.stubs.Web
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.ui.TypeSequence
import org.zalvotix.vault.ui.TypeStep
import org.zalvotix.vault.ui.desktopModel

/**
 * Flattens steps into one space-joined string, so a pause of 120 ms reads as "p120" and a whole
 * sequence compares as text.
 */
private fun words(steps: List<TypeStep>) = steps.joinToString(" ") {
    when (it) { is TypeStep.Text -> it.text; is TypeStep.Pause -> "p${it.ms}"; TypeStep.Tab -> "Tab"; TypeStep.Enter -> "Enter" }
}

class AutoTypeTest {
    @TempDir lateinit var tmp: File
    private val web = Web(0).also { VaultServer().mount(it) }.start()

    @AfterEach fun stop() = web.stop()

    @Test
    fun fillWhileLockedWaitsForTheUnlockThenOffersOnlyLogins() {
        val m = desktopModel(tmp)
        m.setUpKey("Quartz-Harbor-Tulip-7391"); m.finishRecovery()
        m.formName = "Home"; m.formAddress = web.base; m.connect()
        val v = m.servers.single()
        m.save(v, VaultItem("", Kind.LOGIN, "Mail", secret = "s3cret", username = "ann"))
        m.save(v, VaultItem("", Kind.NOTE, "Note", secret = "not typed"))
        val at = DesktopAutoType(m, m.platform as DesktopPlatform)
        m.lock()
        val t = thread { at.fill() }
        // A still-running thread with no picker after half a second shows that fill is waiting for
        // the unlock.
        Thread.sleep(500)
        assertTrue(t.isAlive); assertNull(at.picker)
        m.unlock("Quartz-Harbor-Tulip-7391")
        // If fill never returns within ten seconds, picker stays null and the next line fails the
        // test.
        t.join(10_000)
        val p = at.picker!!
        assertEquals(listOf("Mail" to "ann"), p.logins.map { it.name to it.username })
        at.type(p.logins.single().id)
        assertNull(at.picker)
    }

    @Test
    fun pressEnterIsKeptAcrossRestartsAndEndsTheTyping() {
        val m = desktopModel(tmp)
        DesktopAutoType(m, m.platform as DesktopPlatform).setPressEnter(true)
        // A second instance over the same model reads the stored setting back, standing in for a
        // restart.
        val again = DesktopAutoType(m, m.platform as DesktopPlatform)
        assertTrue(again.pressEnter)
        assertEquals("ann Tab p120 pw p80 Enter", words(TypeSequence.build("ann", "pw", again.pressEnter)))
        // A lone password goes into the focused field, with no Tab; nothing to type gives no Enter.
        assertEquals("pw", words(TypeSequence.build("", "pw", false)))
        assertEquals("", words(TypeSequence.build("", "", true)))
    }
}

package org.elberia.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.zalvotix.vault.ui.DoorProblem

/**
 * Checks the link between ElbeRia and the browsers: reopens the socket when
 * it is not listening, checks that the host and its extension are installed,
 * rewrites each browser's native-messaging manifest when it is wrong, and tells
 * whether the extension may still need turning on.
 */
object BrowserDoorCheck {

    fun run(fs: DoorFs, home: String, socket: DoorSocket, seenBefore: Boolean): DoorResult {
        val healed = mutableListOf<String>()
        // Reopening is tried only when the socket is not listening. Only a reopen that succeeds is
        // noted.
        if (!socket.listening() && socket.reopen()) healed += "Opened ElbeRia's browser door again"
        val packageOk = fs.isExecutable(HOST) && fs.exists(CRX) && EXT_FILES.all { fs.exists("$EXT/$it") }
        // Returns before any manifest is written, so no manifest gets pointed at a host that is
        // not installed.
        if (!packageOk) return DoorResult(DoorProblem.BROKEN_PACKAGE, healed)
        var any = false
        var noteMissing = false
        for (b in BROWSERS) {
            // A browser without its user folder is skipped and does not count toward any.
            if (!fs.isDir("$home/${b.userDir}")) continue
            any = true
            val mine = "$home/${b.userDir}/NativeMessagingHosts/$MANIFEST_NAME"
            // The user's own manifest wins; without one, the system-wide one is checked.
            val own = fs.read(mine)
            val manifestOk = if (own != null) manifestRight(own)
                        else manifestRight(fs.read("${b.systemFolder}/native-messaging-hosts/$MANIFEST_NAME"))
            if (!manifestOk) {
                // The fix always goes into the user's folder, even when the system-wide copy was
                // wrong, because the user's copy wins on later runs. A failed write is not
                // recorded.
                if (fs.write(mine, MANIFEST)) healed += "Put right the link between ElbeRia and ${b.name}"
            }
            if (b.notes.isNotEmpty()) {
                // A browser with no note paths never sets this.
                if (b.notes.none { fs.exists(it) }) noteMissing = true
            }
        }
        // TURN_ON needs at least one browser folder, plus either a missing note file or a first
        // run. For example, with only Vivaldi present and seenBefore true, the result is NONE.
        return DoorResult(if (any && (noteMissing || !seenBefore)) DoorProblem.TURN_ON else DoorProblem.NONE, healed)
    }

    /**
     * Whether the manifest names the helper, points at [HOST] and allows only
     * the ElbeRia extension.
     */
    fun manifestRight(text: String?): Boolean {
        if (text == null) return false
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return false
        // The list must equal exactly this one origin. A second origin, or a missing array, fails.
        val origins = (o["allowed_origins"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        return o["name"]?.jsonPrimitive?.contentOrNull == "org.elberia.helper" &&
            o["path"]?.jsonPrimitive?.contentOrNull == HOST &&
            origins == listOf("chrome-extension://$ID/")
    }

    /** The extension's id. */
    const val ID = "gfdaokfjfhaiogolndpakaoogjfgfjcn"
    const val HOST = "/opt/elberia/bin/elberia-browser-host"
    /** The unpacked extension. */
    const val EXT = "/opt/elberia/browser/extension"
    const val CRX = "/opt/elberia/browser/elberia.crx"
    const val MANIFEST_NAME = "org.elberia.helper.json"
    /** The files the unpacked extension must contain. */
    private val EXT_FILES = listOf("manifest.json", "background.js", "content.js", "core.js", "detect.js", "link.js")
    /**
     * Brave and Chromium both use this file.
     */
    private const val SYSTEM_NOTE = "/usr/share/chromium/extensions/$ID.json"
    /** The native-messaging manifest written into a browser's user folder. */
    val MANIFEST = """{
  "name": "org.elberia.helper",
  "description": "ElbeRia's browser helper talks to ElbeRia on this computer.",
  "path": "/opt/elberia/bin/elberia-browser-host",
  "type": "stdio",
  "allowed_origins": ["chrome-extension://${ID}/"]
}
"""

    val BROWSERS = listOf(
        DoorBrowser("Brave", ".config/BraveSoftware/Brave-Browser", "/etc/chromium", listOf(
            "/opt/brave.com/brave/extensions/$ID.json",
            SYSTEM_NOTE)),
        DoorBrowser("Chrome", ".config/google-chrome", "/etc/opt/chrome", listOf(
            "/opt/google/chrome/extensions/$ID.json")),
        DoorBrowser("Chromium", ".config/chromium", "/etc/chromium", listOf(
            SYSTEM_NOTE)),
        DoorBrowser("Vivaldi", ".config/vivaldi", "/etc/chromium", emptyList()),
        DoorBrowser("Edge", ".config/microsoft-edge", "/etc/opt/edge", emptyList()),
    )
}

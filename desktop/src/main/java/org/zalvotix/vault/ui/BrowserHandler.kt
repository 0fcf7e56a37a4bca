package org.zalvotix.vault.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem

/**
 * Answers the browser's requests, one JSON line in and one JSON line out. Every site the
 * browser names is matched against the stored logins through [WebMatch] and [SiteGroups].
 */
class BrowserHandler(
    private val port: BrowserPort,
    private val never: NeverHere,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        /** How long an empty list is answered with "busy" while the vaults are still loading. */
        const val BUSY_MS = 20_000L
    }

    /** When the current run of busy answers started. Zero means nobody is waiting. */
    private var waitingSince = 0L

    /** Should this caller keep waiting? Only asked when the list came back empty. */
    private fun stillBusy(): Boolean {
        if (!port.loading || port.readyVaults > 0) {
            waitingSince = 0
            return false
        }
        val now = clock()
        if (waitingSince == 0L) waitingSince = now
        return now - waitingSince < BUSY_MS
    }

    /** Whether the login belongs to the site, taking the site groups into account. */
    private fun matches(site: String, l: VaultItem, priv: Set<String>): Boolean =
        SiteGroups.matchesAny(site, l.sites, priv, port.groups)

    private fun out(o: JsonObjectBuilder.() -> Unit, id: JsonElement?): String =
        buildJsonObject {
            if (id != null) put("id", id)
            o()
        }.toString()

    private fun state(s: String, id: JsonElement?, ok: Boolean = true): String =
        out({ put("ok", ok); put("state", s) }, id)

    fun handle(line: String): String {
        val o = try {
            Json.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            return state("badrequest", null, false)
        }

        // The request id is echoed back only if it is a short string or a whole number.
        val id = (o["id"] as? JsonPrimitive)?.let { prim ->
            if ((prim.isString || prim.longOrNull != null) && prim.content.length < 40) prim else null
        }

        fun s(k: String, max: Int = 2000): String? {
            val p = o[k] as? JsonPrimitive ?: return null
            return if (p.isString && p.content.length <= max) p.content else null
        }

        val op = s("op", 20)

        port.tick()

        if (op == "hello") return out({
            put("ok", true); put("state", gate()); put("version", "1")
        }, id)
        if (op == "open") {
            port.wantsUnlock()
            return state(gate(), id)
        }
        if (op == "trace") {
            BrowserTrace.add("${s("site", 300) ?: ""} ${s("note", 1200) ?: ""}")
            return state("ok", id)
        }

        val site = s("site") ?: return state("badsite", id, false)
        val host = hostFor(site) ?: return state("badsite", id, false)

        when (op) {
            "search" -> {
                if (never.has(host)) return state("never", id)
                val g = gate(); if (g != "ready") return state(g, id)
                val q = (s("q", 100) ?: "").trim().lowercase()
                val hits = port.logins().filter { l ->
                    l.kind == Kind.LOGIN && (l.secret.isNotEmpty() || l.totp.isNotBlank()) && (q.isEmpty() ||
                            l.name.lowercase().contains(q) ||
                            l.username.lowercase().contains(q) ||
                            l.sites.any { it.lowercase().contains(q) })
                }.sortedWith(compareByDescending<VaultItem> { it.secret.isNotEmpty() }.thenBy { it.name.lowercase() }).take(20)
                return out({
                    put("ok", true); put("state", "ready"); put("host", host)
                    if (port.loading) put("more", true)
                    putJsonArray("logins") {
                        for (l in hits) add(buildJsonObject {
                            put("id", l.id)
                            put("name", l.name.ifBlank { WebMatch.hostOf(l.uri)?.removePrefix("www.") ?: "Login" })
                            put("username", l.username)
                            put("pw", l.secret.isNotEmpty())
                            put("site", l.sites.firstNotNullOfOrNull { WebMatch.hostOf(it)?.removePrefix("www.") } ?: "")
                            if (Totp.parse(l.totp) != null) put("code", true)
                            // Only personal, synced logins that do not cover this https page yet
                            // can have the site added to them.
                            put("canRemember",
                                l.orgId.isEmpty() && !l.isLocal &&
                                        site.trim().startsWith("https://", true) &&
                                        !matches(site, l, emptySet()))
                        })
                    }
                }, id)
            }
            "logins" -> {
                if (never.has(host)) return state("never", id)
                val g = gate(); if (g != "ready") return state(g, id)
                val priv = privateSet(site)
                // Logins for this site that have a password or a one-time code to offer.
                val hits = port.logins()
                    .filter { it.kind == Kind.LOGIN && (it.secret.isNotEmpty() || it.totp.isNotBlank()) && matches(site, it, priv) }
                    .sortedWith(compareByDescending<VaultItem> { it.secret.isNotEmpty() }.thenBy { it.name.lowercase() })
                    .take(20)
                if (hits.isEmpty() && stillBusy()) return state("busy", id)
                // "more" tells the browser that vaults are still loading and the list may grow.
                val more = port.loading
                val now = clock() / 1000
                return out({
                    put("ok", true); put("state", "ready"); put("host", host)
                    if (more) put("more", true)
                    putJsonArray("logins") {
                        for (l in hits) {
                            add(buildJsonObject {
                                put("id", l.id)
                                put("name", l.name.ifBlank { host })
                                put("username", l.username)
                                put("pw", l.secret.isNotEmpty())
                                val t = Totp.parse(l.totp)
                                if (t != null) {
                                    put("code", true)
                                    // Only the seconds left are listed; the code itself is sent on fill.
                                    put("left", t.secondsLeft(now))
                                }
                            })
                        }
                    }
                }, id)
            }
            "fill" -> {
                val g = gate(); if (g != "ready") return state(g, id)
                val loginId = s("loginId", 200) ?: return state("unknown", id, false)
                // A login picked by hand only needs a real https page; otherwise it has to match the site.
                val picked = (o["picked"] as? JsonPrimitive)?.booleanOrNull == true && site.trim().startsWith("https://", true)
                val l = port.logins().find {
                    it.kind == Kind.LOGIN && it.id == loginId && (picked || matches(site, it, privateSet(site)))
                } ?: return state("unknown", id, false)
                val part = s("part", 10)
                val named = l.name.ifBlank { host }
                when (part) {
                    "user" -> {
                        port.audit("Filled the user name of $named on $host in the browser")
                        return out({
                            put("ok", true); put("state", "ready"); put("username", l.username)
                        }, id)
                    }
                    "code" -> {
                        val t = Totp.parse(l.totp) ?: return state("nocode", id, false)
                        val now = clock() / 1000
                        port.audit("Filled a one-time code for $named on $host in the browser")
                        return out({ put("ok", true); put("state", "ready"); put("code", t.code(now)); put("left", t.secondsLeft(now)) }, id)
                    }
                }
                if (l.secret.isEmpty()) return state("unknown", id, false)
                port.audit("Filled $named on $host in the browser")
                return out({
                    put("ok", true); put("state", "ready")
                    put("username", l.username)
                    put("password", l.secret)
                }, id)
            }
            "never" -> { never.add(host); return state("never", id) }
            "remember" -> {
                if (!site.trim().startsWith("https://", true)) return state("badsite", id, false)
                val g = gate(); if (g != "ready") return state(g, id)
                val loginId = s("loginId", 200) ?: return state("unknown", id, false)
                val l = port.logins().find { it.kind == Kind.LOGIN && it.id == loginId } ?: return state("unknown", id, false)
                // Shared and local logins are not changed from the browser.
                if (l.isLocal || l.orgId.isNotEmpty()) return state("readonly", id)
                val h = WebMatch.hostOf(site) ?: return state("badsite", id, false)
                if (matches(site, l, emptySet())) return state("same", id)
                return when (val r = port.addSite(loginId, "https://$h")) {
                    is BrowserSave.Done -> out({ put("ok", true); put("state", "saved"); put("message", r.message) }, id)
                    BrowserSave.Busy -> out({ put("ok", true); put("state", "busy"); put("message", "ElbeRia is busy and will save it as soon as it can.") }, id)
                    BrowserSave.Locked -> state("readonly", id)
                }
            }
            "save", "check" -> { /* below */ }
            else -> return state("unknown", id, false)
        }

        if (!site.trim().startsWith("https://", true)) return state("badsite", id, false)
        if (never.has(host)) return state("never", id)
        val g = gate(); if (g != "ready") return state(g, id)

        val user = s("username", 500) ?: ""
        val pass = s("password", 1000) ?: return state("badrequest", id, false)
        if (pass.isEmpty()) return state("none", id)
        // The login is stored against the bare https origin of the page.
        val h = WebMatch.hostOf(site) ?: return state("badsite", id, false)
        val login = NewLogin("https://$h", user, pass)
        if (op == "check") return state(port.check(login), id)

        return when (val r = port.save(login)) {
            is BrowserSave.Done -> out({ put("ok", true); put("state", "saved"); put("message", r.message) }, id)
            BrowserSave.Busy -> out({ put("ok", true); put("state", "busy"); put("message", "ElbeRia is busy and will save it as soon as it can.") }, id)
            BrowserSave.Locked -> state("locked", id)
        }
    }

    private fun gate() = when {
        !port.hasVault -> "novault"
        !port.unlocked -> "locked"
        else -> "ready"
    }

    /** The page's host if it is a private host, otherwise nothing. */
    private fun privateSet(site: String): Set<String> =
        WebMatch.hostOf(site)?.let { if (WebMatch.isPrivateHost(it)) setOf(it) else emptySet() } ?: emptySet()

    /** The host the page is shown under, without a leading "www.". */
    fun hostFor(site: String): String? {
        val h = WebMatch.hostOf(site) ?: return null
        // Private hosts are passed along so they are taken as they are.
        val private = if (WebMatch.isPrivateHost(h)) setOf(h) else emptySet()
        return WebMatch.pageHost(site, private)?.removePrefix("www.")
    }
}

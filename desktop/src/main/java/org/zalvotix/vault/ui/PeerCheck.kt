package org.zalvotix.vault.ui

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.vpn.Candidate

// Decides, from process facts read off the kernel, whether a local peer process is a genuine,
// unmodified ZalvoTix Desktop (or another of [OwnApps]) running as the same user, and which
// executable an edition registration comes from.
object PeerCheck {
    const val PACKAGE = "zalvotix-desktop"
    const val PROGRAM = "/opt/zalvotix-desktop/bin/ZalvoTix"

    /** Environment variables that can inject code into a process. */
    val RISKY_ENV: Set<String> = setOf(
        "LD_PRELOAD", "LD_LIBRARY_PATH", "LD_AUDIT",
        "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS",
    )

    /** Returns true only if [pid] runs [app]'s genuine program as the same user, untraced, from a
     *  root-owned, intact program, with nothing environment-injected. The caller supplies the
     *  process facts, so this policy is exercised without a live system. */
    fun genuine(pid: Int, ownUid: Int, facts: PeerFacts,
                app: OwnApp = OwnApps.ZALVOTIX): Boolean {
        // Every check fails closed: an unreadable fact comes back null, which never equals ownUid,
        // the program path or 0, so the process is refused.
        if (facts.uid(pid) != ownUid) return false
        if (facts.exe(pid) != app.pcProgram) return false
        if (facts.tracerPid(pid) != 0) return false
        if (!facts.rootOwnedOutOfReach(app.pcProgram)) return false
        if (!facts.programIntact(app)) return false
        // An environment that can't be read is refused rather than treated as empty.
        val env = facts.envNames(pid) ?: return false
        if (env.any { it in RISKY_ENV }) return false
        return true
    }

    /**
     * The application still running from its program after an update replaced it on disk, so
     * its exe reads `<program> (deleted)`. Accepted when the deleted executable was root-owned;
     * same user, untraced and a clean environment are still required.
     */
    fun previousVersionRunning(pid: Int, ownUid: Int, facts: PeerFacts,
                               app: OwnApp = OwnApps.ZALVOTIX): Boolean {
        if (facts.uid(pid) != ownUid) return false
        // The exact suffix the kernel appends to an exe link whose file was unlinked, so only this
        // app's own replaced program matches.
        if (facts.exe(pid) != app.pcProgram + " (deleted)") return false
        if (facts.tracerPid(pid) != 0) return false
        if (!facts.deletedExeRootOwned(pid)) return false
        val env = facts.envNames(pid) ?: return false
        if (env.any { it in RISKY_ENV }) return false
        return true
    }

    /**
     * A genuine install caught mid-update: same user, untraced, running the program, which is
     * root-owned, out of reach and package-owned, with a clean environment, but the program does
     * not pass [PeerFacts.programIntact].
     */
    fun settling(pid: Int, ownUid: Int, facts: PeerFacts,
                 apps: List<OwnApp> = OwnApps.all): Boolean = apps.any { app ->
        if (facts.uid(pid) != ownUid) return@any false
        if (facts.exe(pid) != app.pcProgram) return@any false
        if (facts.tracerPid(pid) != 0) return@any false
        // Package ownership is required here because the intact check, which would otherwise vouch
        // for the program, is the one that fails.
        if (!(facts.rootOwnedOutOfReach(app.pcProgram) &&
              facts.ownedByPackage(app.pcProgram, app.pcPackage))) return@any false
        val env = facts.envNames(pid) ?: return@any false
        when {
            env.any { it in RISKY_ENV } -> false
            else -> !facts.programIntact(app) // only while the program fails its intact check
        }
    }

    /**
     * True when [pid] is not to be trusted:
     *  - its executable can't be read, e.g. the process no longer exists
     *  - it runs from a deleted program and [provenGenuine] is false
     *  - something is tracing it.
     */
    fun tampered(pid: Int, facts: PeerFacts, provenGenuine: Boolean = false): Boolean {
        val exe = facts.exe(pid) ?: return true
        // A replaced executable runs from a deleted inode, which is how a self-update looks too,
        // so without [provenGenuine] this fails closed.
        if (exe.endsWith(" (deleted)") && !provenGenuine) return true
        // A null tracer pid is not 0, so an unreadable status also counts as tampered.
        if (facts.tracerPid(pid) != 0) return true
        return false
    }

    /** `/opt/<app>/<rest>`: the install root and the path within it. */
    private val APP_PATH = Regex("^(/opt/[A-Za-z0-9][A-Za-z0-9._+-]*)/(.+)$")

    /** Interpreter names, which are refused as an edition's executable. */
    private val INTERPRETER =
        Regex("^(python[0-9.]*|perl[0-9.]*|ruby[0-9.]*|node|nodejs|bash|sh|dash|zsh|fish|" +
              "php[0-9.]*|lua[0-9.]*|tclsh[0-9.]*|jshell|jrunscript|java|javaw)$")

    /**
     * The bundled JDK launcher. Its hash says nothing about what it loads, so it is accepted only
     * together with an account of every file its command line can load ([javaFiles]).
     */
    private const val BUNDLED_JAVA = "lib/runtime/bin/java"

    /** Launcher options whose value is the next argument, which is skipped. */
    private val TWO_PART = setOf(
        "--add-opens", "--add-exports", "--add-modules", "--add-reads", "--limit-modules",
        "--enable-native-access", "--add-launcher",
    )

    /**
     * Options that load agents or replace the boot class path, module path, class loader or
     * security setup. Any of them refuses the launcher.
     */
    private val FOREIGN_OPTION = Regex(
        "^(-javaagent|-agentlib|-agentpath|-Xbootclasspath|-Xrun|-Xdebug|-Xnoagent|" +
        "-XX:On|-XX:Flags|--patch-module|--upgrade-module-path|" +
        "-Djava\\.system\\.class\\.loader|-Djava\\.class\\.path|" +
        "-Djava\\.ext\\.dirs|-Djava\\.endorsed\\.dirs|-Djdk\\.module\\.path|" +
        "-Djava\\.security\\.(manager|policy|properties)|-splash)")

    private fun pathEntries(value: String) =
        value.split(':').filter { it.isNotEmpty() }

    /**
     * Lists the files an invocation of the bundled launcher can load, read from its running
     * command line: class-path, module-path, `-jar` and library-path entries. Returns null if a
     * foreign option or an argument file appears, a needed value is missing, no class-path was
     * given, or an entry lies outside [root] or contains `..`.
     */
    private fun javaFiles(cmd: List<String>, root: String): List<String>? {
        val files = mutableListOf<String>()
        var classPath = false
        // Index 0 is the launcher itself; nextValue pre-increments, so a two-part option's value
        // is consumed and skipped.
        var i = 1
        fun nextValue(): String? = cmd.getOrNull(++i)
        while (i < cmd.size) {
            val a = cmd[i]
            when {
                FOREIGN_OPTION.containsMatchIn(a) -> return null
                a.startsWith("@") -> return null  // a file whose contents are arguments
                a in TWO_PART -> nextValue()
                a == "-cp" || a == "-classpath" || a == "--class-path" -> {
                    classPath = true
                    files += pathEntries(nextValue() ?: return null)
                }
                a.startsWith("--class-path=") -> {
                    classPath = true
                    files += pathEntries(a.substringAfter('='))
                }
                a == "-p" || a == "--module-path" ->
                    files += pathEntries(nextValue() ?: return null)
                a.startsWith("--module-path=") ->
                    files += pathEntries(a.substringAfter('='))
                a == "-jar" -> {
                    classPath = true
                    files += nextValue() ?: return null
                    // Everything after the jar is the application's own arguments; setting i to
                    // size ends the loop after the i++ below.
                    i = cmd.size
                }
                a.startsWith("-Djava.library.path=") ->
                    files += pathEntries(a.substringAfter('='))
                a.startsWith("-") -> Unit  // other options add no files
                else -> {
                    // The main class begins the application; nothing after it is an option.
                    val rest = cmd.drop(i + 1)
                    if (rest.any { FOREIGN_OPTION.containsMatchIn(it) }) return null
                    i = cmd.size
                }
            }
            i++
        }
        // Only a class path or -jar satisfies this; a module path alone is refused. Any entry with
        // a ".." segment, or not under "$root/", refuses the whole list.
        return if (classPath && files.all {
                it.startsWith("$root/") && "..".split('/').none(it.split('/')::contains) })
            files else null
    }

    /**
     * The edition-registration policy. [pid] is the local process that asked to register as
     * [name]. Returns the candidate to remember, or null to refuse.
     */
    fun edition(pid: Int, ownUid: Int, facts: PeerFacts, name: String): Candidate? {
        // Only processes of the same user.
        if (facts.uid(pid) != ownUid) return null

        val exe = facts.exe(pid) ?: return null
        val m = APP_PATH.matchEntire(exe) ?: return null
        val root = m.groupValues[1]
        val rel = m.groupValues[2]
        // The regex's "(.+)" allows ".." segments, so "/opt/a/../b/x" would otherwise pass as an
        // install under /opt/a.
        if (".." in exe.split('/')) return null

        // Of the bundled runtime, only its java launcher is accepted, and only with its
        // command line accounted for below.
        val bundledJava = rel == BUNDLED_JAVA
        // Other runtime binaries, e.g. "lib/runtime/bin/jshell", are refused even though they sit
        // under the install root.
        if (rel.startsWith("lib/runtime/") && !bundledJava) return null

        // An interpreter's identity says nothing about the script it runs.
        if (!bundledJava && INTERPRETER.matches(exe.substringAfterLast('/'))) return null

        // A file the user could rewrite would let the registered identity change after the fact.
        if (!facts.rootOwnedOutOfReach(exe)) return null

        // The owning package must be known and must not be one of this app's own applications.
        val pkg = facts.packageOf(exe)
            ?.takeIf { p -> p.isNotBlank() && OwnApps.all.none { it.pcPackage == p } }
            ?: return null

        val env = facts.envNames(pid) ?: return null
        if (env.any { it in RISKY_ENV }) return null

        // The launcher's arguments decide which files run, so a launcher whose files can't be
        // accounted for is refused.
        if (bundledJava) {
            val cmd = facts.cmdline(pid) ?: return null
            // The launcher is accepted only after every file its arguments name has been listed;
            // an unlistable command line refuses it.
            val files = javaFiles(cmd, root) ?: return null
            // Every file the invocation can load is held to the same standard as the launcher.
            if (files.any { !(facts.rootOwnedOutOfReach(it) &&
                              facts.ownedByPackage(it, pkg)) }) return null
        }

        // The hash stored with the candidate is of the executable alone; for the bundled launcher
        // the loaded files were checked above, not hashed.
        val sha = facts.sha256(exe) ?: return null
        return Candidate(
            key = "$pkg:$exe",
            fingerprint = sha,
            // A blank name falls back to the package.
            name = name.trim().ifBlank { pkg }.take(60),
            detail = "$pkg · $exe",
        )
    }

    /**
     * Accepts by install location and package ownership only; user, tracer and environment are not
     * checked here.
     */
    fun allow(pid: Int, facts: PeerFacts, apps: List<OwnApp> = OwnApps.all): Boolean {
        val exe = facts.exe(pid) ?: return false
        if (exe.startsWith("/opt/zalvotix") &&
            facts.rootOwnedOutOfReach(exe) &&
            facts.ownedByPackage(exe, "zalvotix-desktop")) return true
        return apps.any {
            exe.startsWith("${it.pcRoot}/") &&
            facts.rootOwnedOutOfReach(exe) &&
            facts.ownedByPackage(exe, it.pcPackage)
        }
    }

    /**
     * Tolerant matcher. A process that passed [genuine] once is remembered by (pid, start time),
     * so later checks accept it while it is still the same process, same user, untraced, running
     * the same program (possibly deleted) with a clean environment, even if a strict check fails.
     */
    class KnownGenuine(private val apps: List<OwnApp> = OwnApps.all) {
        private class Seen(val start: Long, val app: OwnApp)
        private val seen = ConcurrentHashMap<Int, Seen>()

        class Verdict(val genuine: Boolean, val viaMemory: Boolean, val app: OwnApp? = null)

        fun check(pid: Int, ownUid: Int, facts: PeerFacts): Verdict {
            for (app in apps) {
                if (genuine(pid, ownUid, facts, app)) {
                    // Remembered only when a start time can be read, since the start time is what
                    // tells a reused pid apart.
                    facts.startTime(pid)?.let { seen[pid] = Seen(it, app) }
                    return Verdict(true, false, app)
                }
                // Still running across an update that replaced its program.
                if (previousVersionRunning(pid, ownUid, facts, app)) {
                    // Reported as viaMemory although nothing is stored, so a replaced program is
                    // never remembered from this path.
                    return Verdict(true, true, app)
                }
            }
            // The remembered process must still be the same one and still pass the live checks.
            val t = seen[pid] ?: return Verdict(false, false)
            val l = facts.startTime(pid)
            /**
             * A changed or unreadable start time means the pid now belongs to a different process.
             */
            val same = l != null && l == t.start &&
                facts.uid(pid) == ownUid &&
                facts.tracerPid(pid) == 0 &&
                facts.exe(pid)?.removeSuffix(" (deleted)") == t.app.pcProgram &&
                facts.envNames(pid)?.none { it in RISKY_ENV } == true
            /**
             * Dropped on any failure, so a later process reusing the pid can't inherit the memory.
             */
            if (!same) seen.remove(pid)
            return Verdict(same, same, t.app.takeIf { same })
        }
    }
}

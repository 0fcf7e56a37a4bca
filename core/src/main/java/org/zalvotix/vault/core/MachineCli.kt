package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.net.URI
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

/**
 * The `elberia` command line. It pairs this machine with ElbeRia and reads items from the
 * folder ElbeRia gives the machine.
 *
 *  - A secret is never written to the terminal. `get` refuses to run when stdout is a screen, so
 *    the way to use it is to pipe it on, e.g. `elberia get DEPLOY_KEY | PROGRAM`.
 *  - `pair` refuses plain http to anywhere that is not a private network address.
 */
class MachineCli(
    private val out: OutputStream,
    private val err: PrintStream,
    /** Whether stdout is a terminal. */
    private val stdoutIsTerminal: Boolean,
    private val stateDir: File = MachineState.dir(),
    /** http for one server: a pinned client when a pin is given, plain otherwise. */
    private val httpFor: (server: String, pin: String?) -> Http = { _, pin ->
        if (pin != null) PinnedHttp(pin, machineRoutes = true) else UrlHttp()
    },
    private val env: Map<String, String> = System.getenv(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = System::currentTimeMillis,
    private val store: MachineStore = DirStore(stateDir),
) {
    fun run(args: List<String>): Int {
        val positional = ArrayList<String>()
        val flags = LinkedHashMap<String, String?>()
        for (a in args) {
            if (a.startsWith("--")) {
                // "--x=" gives an empty value and "--x" gives null. A repeated flag keeps its last
                // value. Anything not starting with "--" is positional.
                flags[a.substringBefore('=')] = if ('=' in a) a.substringAfter('=') else null
            } else positional.add(a)
        }
        // A flag that was named but carried no value is a mistake, not a flag we quietly ignore.
        for ((name, value) in flags) if (value == null) return usage("Write $name=VALUE.")

        // The first flag not in names. With no names, any flag is unknown.
        fun only(vararg names: String): String? =
            flags.keys.firstOrNull { it !in names }

        when (positional.firstOrNull()) {
            "machine" -> when (positional.getOrNull(1)) {
                "status" -> {
                    if (positional.size != 2 || flags.isNotEmpty()) return usage("elberia machine status takes nothing more.")
                    return status()
                }
                "pair" -> {
                    only()?.let { return usage("Unknown option $it.") }
                    if (positional.size != 3) return usage("Give the link, in quotes: elberia machine pair 'elberia://machine?…'")
                    return pair(positional[2])
                }
                "forget" -> {
                    if (positional.size != 2 || flags.isNotEmpty()) return usage("elberia machine forget takes nothing more.")
                    return forget()
                }
                else -> return usage("Use machine pair, machine status or machine forget.")
            }
            "list" -> {
                if (positional.size != 1 || flags.isNotEmpty()) return usage("elberia list takes nothing more.")
                return list()
            }
            "get" -> {
                only("--field")?.let { return usage("Unknown option $it.") }
                if (positional.size != 2) return usage("Give the name: elberia get NAME [--field=password|username|note|FIELD]")
                val field = flags["--field"] ?: "password"
                // Catches "--field=" with nothing after it.
                if (field.isBlank()) return usage("--field needs a name.")
                return get(positional[1], field)
            }
            "get-file" -> {
                if (flags.isNotEmpty()) return usage("Unknown option ${flags.keys.first()}.")
                if (positional.size != 3) return usage("elberia get-file NAME OUT")
                return getFile(positional[1], positional[2])
            }
            "sign-apk" -> {
                only("--alias", "--apksigner")?.let { return usage("Unknown option $it.") }
                if (positional.size != 4) return usage("elberia sign-apk NAME IN.apk OUT.apk [--alias=A] [--apksigner=PATH]")
                return signApk(positional[1], positional[2], positional[3], flags["--alias"], flags["--apksigner"])
            }
        }
        return usage("Unknown command.")
    }

    // ---- pairing ----

    private fun pair(linkText: String): Int {
        val link = MachinePairLink.parse(linkText)
            ?: return usage("That is not a ElbeRia machine link. Copy the whole line ElbeRia shows.")
        // Checked before any network call, so a paired machine never redeems a second link.
        if (store.load() != null) {
            say("This machine is already paired. Run elberia machine forget first.")
            return 1
        }
        val https = link.server.startsWith("https://")
        // An unparsable server gives an empty host, which is never private, so plain http is
        // refused.
        val host = runCatching { URI(link.server).host }.getOrNull().orEmpty()
        if (!https && !isPrivateHost(host)) {
            say("Refusing to pair over plain http to $host: it is not a private (home, VPN or local) address. Use the https link.")
            return 1
        }
        // Keys are made before redeem but saved only after it succeeds. A refusal or unreachable
        // server leaves nothing stored.
        val keys = MachineKeys.generate()
        val (machineId, name, mode) = try {
            // The pin is used only over https. Plain http gets an unpinned client.
            MachineClient.redeem(httpFor(link.server, if (https) link.pin else null), link, keys)
        } catch (e: MachineRefused) {
            say(e.message ?: "The server refused."); return 1
        } catch (e: IOException) {
            say("The server could not be reached (${e.javaClass.simpleName}). Nothing was paired."); return 4
        }
        try {
            store.save(MachineState(machineId, link.server, link.pin, name, keys))
        } catch (_: Exception) {
            say("The keys could not be saved here. Nothing was paired.")
            return 1
        }
        // The fingerprint is what the user checks against the one ElbeRia shows.
        out.write(
            ("Paired as \"$name\" (${modeWords(mode)}).\n" +
                "Fingerprint: ${keys.fingerprint}\n" +
                "Check that ElbeRia shows the same words, then press Yes there.\n")
                .toByteArray(Charsets.UTF_8)
        )
        out.flush()
        return 0
    }

    private fun modeWords(mode: String) = if (mode == "allow") "Allow" else "Ask me first"

    companion object {
        val COMMANDS: Set<String> = setOf("machine", "list", "get", "get-file", "sign-apk")

        /** One message for one meaning. get and get-file must not drift apart on what they say. */
        const val NOT_IN_FOLDER = "not in this machine's folder"

        /** Whether a host is a loopback, private, shared (100.64.0.0/10) or link-local address. */
        fun isPrivateHost(host: String): Boolean {
            // URI.host keeps IPv6 brackets ("[::1]"), and case varies ("LOCALHOST"). Both are
            // normalised first.
            val h = host.trim('[', ']').lowercase()
            if (h == "localhost") return true
            Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").matchEntire(h)?.let { m ->
                val o = m.groupValues.drop(1).map { it.toInt() }
                if (o.any { it > 255 }) return false
                return o[0] == 10 || o[0] == 127 ||
                    (o[0] == 172 && o[1] in 16..31) ||
                    (o[0] == 192 && o[1] == 168) ||
                    (o[0] == 100 && o[1] in 64..127) ||    // 100.64.0.0/10, used by VPNs such as Tailscale
                    (o[0] == 169 && o[1] == 254)
            }
            // Only reached for IPv6 text. The ':' test keeps hostnames that start with "fd" or
            // "fc" out. fc/fd is unique-local, fe80: link-local.
            if (':' in h) return h == "::1" || h.startsWith("fd") || h.startsWith("fc") || h.startsWith("fe80:")
            return false
        }
    }

    private fun status(): Int {
        val st = store.load() ?: return notPaired()
        val mode = try {
            modeWords(MachineClient(st, httpFor(st.server, st.pin), sleep, clock).index().first)
        } catch (e: MachineRefused) {
            // Status still exits 0 on a refusal or unreachable server. It reports the local
            // pairing and puts the problem in "Reads".
            if (e.code == "removed") "removed in ElbeRia" else "refused: ${e.message}"
        } catch (_: IOException) {
            "server not reached"
        } catch (_: MachineLockError) {
            "unknown"
        }
        out.write(
            "Paired as \"${st.name}\"\nServer: ${st.server}\nReads: $mode\nFingerprint: ${st.keys.fingerprint}\n"
                .toByteArray(Charsets.UTF_8)
        )
        out.flush()
        return 0
    }

    private fun forget(): Int {
        if (store.load() == null) {
            // Harmless and already true, so say so and succeed. Forgetting twice is not an error.
            out.write("This machine is not paired. Nothing to forget.\n".toByteArray(Charsets.UTF_8))
            out.flush()
            return 0
        }
        store.forget()
        out.write(
            ("This machine's keys are deleted here. Reads stop for good only when you press Remove " +
                "for it in ElbeRia.\n").toByteArray(Charsets.UTF_8)
        )
        out.flush()
        return 0
    }

    // ---- reads ----

    /** What a command needs once: a client and the folder index. */
    private class Ctx(val client: MachineClient, val index: MachineIndex)

    // When the Ctx is null the Int is the exit code. With a Ctx it is always 0.
    private fun open(): Pair<Ctx?, Int> {
        val st = store.load() ?: return null to notPaired()
        val client = MachineClient(st, httpFor(st.server, st.pin), sleep, clock)
        return try {
            val (_, index) = client.index()
            if (index == null) {
                say("ElbeRia has not given this machine its folder yet. Open ElbeRia and try again.")
                return null to 1
            }
            Ctx(client, index) to 0
        } catch (e: Exception) {
            null to fail(e)
        }
    }

    private fun list(): Int {
        val (ctx, code) = open()
        if (ctx == null) return code
        val listing = buildString {
            ctx.index.items.forEach { append(it.name).append('\n') }
        }
        out.write(listing.toByteArray(Charsets.UTF_8))
        out.flush()
        return 0
    }

    private fun item(ctx: Ctx, name: String): Pair<MachineItem?, Int> {
        // Looked up in the local index first, so a name not in the folder never reaches the
        // server.
        val entry = ctx.index.find(name)
        if (entry == null) {
            say(NOT_IN_FOLDER)
            return null to 1
        }
        return try {
            // The wait message goes to stderr, so stdout carries only the secret.
            ctx.client.read(entry.id) { err.println("Waiting for your Allow in ElbeRia (2 minutes)…") } to 0
        } catch (e: Exception) {
            null to fail(e)
        }
    }

    private fun get(name: String, field: String): Int {
        // Refused before open(), so a terminal run makes no network request.
        if (stdoutIsTerminal) {
            // Printing a secret to a screen puts it in scrollback and on screen-shares.
            say("A secret is never put on a screen. Pipe it to the program that needs it: elberia get NAME | PROGRAM")
            return 1
        }
        val (ctx, code) = open()
        if (ctx == null) return code
        val (found, codeItem) = item(ctx, name)
        if (found == null) return codeItem
        val value = when (field) {
            "password" -> found.password
            "username" -> found.username
            "note" -> found.note
            // Any other field the item has.
            else -> found.fields[field] ?: run {
                say("That item has no field called $field.")
                return 1
            }
        }
        // No trailing newline the item did not have.
        out.write(value.toByteArray(Charsets.UTF_8))
        out.flush()
        return 0
    }

    private fun keptFile(item: MachineItem): FileNote.Kept? {
        // A file that fails its checks is reported, never written. Writing bytes that are not
        // what was stored is exactly what the digest is there to prevent.
        val kept = try {
            FileNote.parse(item.note)
        } catch (_: IllegalArgumentException) {
            say("That kept file is damaged. Nothing was written."); return null
        }
        if (kept == null) { say("That item is not a file kept with save-file."); return null }
        if (!kept.matches()) { say("The kept file does not match its SHA-256 or size. Nothing was written."); return null }
        return kept
    }

    /** Lowercase hex SHA-256 of [b]. */
    private fun sha(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun getFile(name: String, outPath: String): Int {
        // Refused before anything else. Nothing we write overwrites an existing file, and a secret
        // file must not replace one the caller has.
        if (Files.exists(File(outPath).toPath(), LinkOption.NOFOLLOW_LINKS)) {
            say("$outPath already exists. Nothing was written.")
            return 1
        }
        val (ctx, code0) = open()
        if (ctx == null) return code0
        val (found, code) = item(ctx, name)
        if (found == null) return code
        val kept = keptFile(found) ?: return 1
        // 0600 from creation. A secret file must never touch the disk as 0644, even for the instant
        // it takes to chmod afterwards.
        val target = File(outPath).toPath()
        try {
            try {
                // createFile fails atomically if the path appeared since the check above. On a
                // file system without POSIX permissions it throws, and that ends in "Could not
                // write" with nothing created.
                Files.createFile(target, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } catch (_: FileAlreadyExistsException) {
                say("$outPath already exists. Nothing was written.")
                return 1
            }
            try {
                Files.write(target, kept.bytes)
            } catch (e: Exception) {
                // A failed write must not leave a truncated secret file sitting at the path.
                runCatching { Files.deleteIfExists(target) }
                throw e
            }
        } catch (_: Exception) {
            say("Could not write $outPath."); return 1
        }
        // The report goes to stderr, so stdout stays empty.
        err.println("$outPath: written (${kept.bytes.size} bytes, sha256 ${kept.sha256.lowercase()})")
        return 0
    }

    // ---- signing ----

    /** apksigner from --apksigner, APKSIGNER, PATH, or the newest build-tools of the Android SDK. */
    private fun findApksigner(given: String?): File? {
        fun ok(f: File): Boolean = f.isFile && f.canExecute()
        // A given --apksigner is final. If it is not an executable file the result is null, with
        // no fallback to the other places. The same holds for a set APKSIGNER.
        if (given != null) return File(given).takeIf { ok(it) }
        env["APKSIGNER"]?.takeIf { it.isNotBlank() }?.let { return File(it).takeIf { f -> ok(f) } }
        // Empty PATH entries are skipped, so the current directory is never searched by accident.
        env["PATH"]?.let { path ->
            path.split(File.pathSeparatorChar).filter { it.isNotEmpty() }
                .map { dir -> File(dir, "apksigner") }
                .firstOrNull { ok(it) }
                ?.let { return it }
        }
        for (root in listOf("ANDROID_HOME", "ANDROID_SDK_ROOT")) {
            val base = env[root]?.takeIf { it.isNotBlank() } ?: continue
            // listFiles gives null when build-tools is missing. That root is skipped. Version key
            // example: "34.0.10" → [34,0,10,0] → 34000010000, above 34.0.9's 34000009000. A
            // non-numeric part such as "rc1" counts as 0.
            val tools = File(base, "build-tools").listFiles { f -> f.isDirectory }
                ?: continue
            // Newest first, by the numeric version and not the string: 34.0.10 is newer than
            // 34.0.9. Only a real apksigner is ever returned, not merely a directory.
            tools.sortedWith(
                compareBy<File>(
                    { d ->
                        d.name.split('.', '-').map { it.toIntOrNull() ?: 0 }
                            .let { (it + List(4) { 0 }).take(4) }
                            .fold(0L) { acc, part -> acc * 1000 + part }
                    },
                    { it.name },
                )
            ).reversed()
                .map { dir -> File(dir, "apksigner") }
                .firstOrNull { ok(it) }
                ?.let { return it }
        }
        return null
    }

    private fun exec(cmd: List<String>, stdin: ByteArray?): Pair<Int, String> {
        val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val captured = ByteArrayOutputStream()
        // Output is drained on its own thread while stdin is written. Otherwise a child that fills
        // its output pipe blocks, and the write or waitFor never returns. Daemon, so a stuck
        // reader cannot keep the JVM alive.
        val daemon = Thread { proc.inputStream.copyTo(captured) }.apply { isDaemon = true; start() }
        try {
            // Closing stdin is what gives the child EOF. It is closed even when there is nothing
            // to send.
            proc.outputStream.use { os -> if (stdin != null) os.write(stdin) }
        } catch (_: IOException) {
            // The program closed its stdin before reading it. The exit code below is the truth.
        }
        val rc = proc.waitFor()
        // Wait for the output to drain, so the reason for a failure is not lost.
        daemon.join()
        return rc to captured.toString(Charsets.UTF_8)
    }

    // bash reads the first line of stdin as the password, hands it to apksigner on fd 3, and
    // leaves the rest of stdin (the keystore) for apksigner.
    private val RUNNER =
        "IFS= read -r pw || exit 97; exec 3< <(printf '%s\\n' \"\$pw\"); unset pw; exec \"\$@\""

    private fun signApk(name: String, inApk: String, outApk: String, aliasFlag: String?, apksignerFlag: String?): Int {
        val inFile = File(inApk)
        val outFile = File(outApk)
        if (!inFile.isFile) { say("$inApk is not a file."); return 1 }
        if (Files.exists(outFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            say("$outApk already exists. Nothing was changed.")
            return 1
        }
        val apksigner = findApksigner(apksignerFlag) ?: run {
            say("apksigner was not found. Give --apksigner=PATH, set APKSIGNER, or set ANDROID_HOME to the Android SDK.")
            return 1
        }
        val (ctx, code0) = open()
        if (ctx == null) return code0
        val (found, code) = item(ctx, name)
        if (found == null) return code
        val keystore = keptFile(found) ?: return 1
        // A non-empty "password" field wins, otherwise the item's own password. --alias wins over
        // the "alias" field. With neither, no --ks-key-alias is passed.
        val ksPassword = found.fields["password"]?.takeIf { it.isNotEmpty() } ?: found.password
        val ksAlias = aliasFlag ?: found.fields["alias"]?.takeIf { it.isNotEmpty() }

        // The password reaches apksigner through a pipe, never a flag: a flag would be visible in
        // `ps` and in /proc for the whole sign.
        if (ksPassword.isEmpty() || '\n' in ksPassword || '\r' in ksPassword) {
            // A line break would end the password line early, and what follows would go into the
            // keystore bytes.
            say("That item has no usable keystore password (field \"password\").")
            return 1
        }
        val cmd = buildList {
            // The "bash" after RUNNER becomes $0, so the apksigner path and its arguments are "$@"
            // for the final exec. The password arrives on fd 3 and the rest of stdin is the
            // keystore.
            addAll(listOf("bash", "-c", RUNNER, "bash", apksigner.path, "sign"))
            addAll(listOf("--ks-pass", "file:/dev/fd/3", "--ks", "/dev/stdin"))
            ksAlias?.let { addAll(listOf("--ks-key-alias", it)) }
            addAll(listOf("--out", outFile.path, inFile.path))
        }
        // The password line comes first on stdin, then the keystore bytes.
        val stdin = (ksPassword + "\n").toByteArray(Charsets.UTF_8) + keystore.bytes
        val (rc, output) = exec(cmd, stdin)
        if (rc != 0) {
            // A signing that failed must not leave a file behind. Otherwise a re-run "sees" the
            // output already exists and refuses.
            runCatching { Files.deleteIfExists(outFile.toPath()) }
            // Output is capped at 400 characters, and any copy of the password in it is masked
            // before it reaches the terminal.
            say("apksigner did not sign (exit $rc).${
                if (output.isNotBlank()) " It said: ${output.trim().take(400).replace(ksPassword, "…")}" else ""
            }")
            return 1
        }
        // Verify rather than trust the exit code, and print the certificate digest.
        val (vrc, vout) = exec(listOf(apksigner.path, "verify", "--print-certs", outFile.path), null)
        // The first digest printed is taken. No digest counts as a failed verify.
        val digest = Regex("""certificate SHA-256 digest: *([0-9a-fA-F]{64})""").find(vout)
            ?.groupValues?.get(1)?.lowercase()
        // Here the signed file is kept, unlike the failed sign above.
        if (vrc != 0 || digest == null) {
            say("$outApk was written but apksigner could not verify it."); return 1
        }
        err.println("$outApk: signed")
        out.write("Certificate SHA-256: $digest\n".toByteArray(Charsets.UTF_8))
        out.flush()
        return 0
    }

    // ---- shared ----

    private fun say(message: String) { err.println("elberia: $message") }

    private fun usage(message: String): Int {
        say(message)
        err.println("Run elberia help for the commands.")
        return 2
    }

    private fun notPaired(): Int {
        say("This machine is not paired. Run: elberia machine pair '<link from ElbeRia>'")
        return 3
    }

    // Exit codes: 2 usage, 3 not paired, 4 server not reached, 5 a refusal with code "expired", 1
    // everything else. Scripts can tell "retry later" (4) from "pair again" (3).
    private fun fail(e: Exception): Int = when (e) {
        is MachineRefused -> {
            val text = when (e.code) {
                "removed" -> "This machine was removed in ElbeRia. Run elberia machine forget."
                "not_in_folder" -> NOT_IN_FOLDER
                else -> e.message ?: "Refused."
            }
            say(text)
            if (e.code == "expired") 5 else 1
        }
        is MachineLockError -> {
            // Nothing was used. Say so, and that it is nothing to do with connectivity.
            say("The server's answer was not for this machine, or was changed. Nothing was used.")
            1
        }
        is IOException -> {
            say("The server could not be reached: ${e.message ?: e.javaClass.simpleName}")
            4
        }
        else -> {
            say("Could not read: ${e.javaClass.simpleName}")
            1
        }
    }
}

package org.zalvotix.vault.ui

import java.io.File
import java.io.PrintStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The `elberia` command, with the things a test cannot have standing in for it: the IPC
 * [send] (null when ElbeRia is not running), the secret arriving on stdin, the streams,
 * and whether stdout and stdin are terminals.
 */
class CliRunner(
    private val send: (String) -> String?,
    private val stdin: () -> String,
    private val out: PrintStream,
    private val err: PrintStream,
    private val stdoutIsTerminal: Boolean,
    private val stdinIsTerminal: Boolean,
    private val readHidden: (String) -> String? = { null },
    /** Reading a key FILE is the caller's, so a test can stand in for a real file. */
    private val readFile: (String) -> String = { File(it).readText() },
    /** Reading a file the vault keeps whole, binary and all. */
    private val readBytes: (String) -> ByteArray = { File(it).readBytes() },
    /** Removing the source afterwards, for the same reason. */
    private val deleteFile: (String) -> Boolean = { File(it).delete() },
    private val agentPath: () -> String? = CliCtx::tunnelPath,
) {
    // Exit codes: 0 done, 1 failed, 2 bad usage or input that has to be piped, 3 vault locked or
    // absent, 4 ElbeRia or its runtime folder not found.
    fun run(args: List<String>): Int {
        val cmd = CliArgs.parse(args)
        if (cmd is CliCommand.Help) { out.println(CliArgs.USAGE); return 0 }
        if (cmd is CliCommand.Bad) {
            err.println("elberia: ${cmd.why}")
            err.println("Run elberia help for the commands.")
            return 2
        }
        if (cmd is CliCommand.Agent) {
            // Without a runtime folder there is no socket path to export, so the exit is 4, as
            // when ElbeRia isn't running.
            val socket = agentPath() ?: run {
                err.println("elberia: no runtime folder (XDG_RUNTIME_DIR) to find ElbeRia's agent in.")
                return 4
            }
            // The path is wrapped in single quotes for `eval`, and each embedded quote becomes
            // '\'' (close, escaped quote, reopen), so /run/a'b prints as '/run/a'\''b'.
            out.println("SSH_AUTH_SOCK='${socket.replace("'", "'\\''")}'; export SSH_AUTH_SOCK;")
            return 0
        }

        val base = when (cmd) {
            is CliCommand.New -> {
                // --pipe is for another program's stdin, never a terminal.
                if (cmd.pipe && stdoutIsTerminal) {
                    err.println("elberia: --pipe hands the password to another program, not to a terminal. Pipe it: elberia new NAME --pipe | PROGRAM")
                    return 2
                }
                buildJsonObject {
                    put("v", CliWire.V); put("op", "new")
                    put("name", cmd.name); put("user", cmd.user); put("host", cmd.host)
                    put("length", cmd.length); put("pipe", cmd.pipe)
                }
            }
            is CliCommand.Import -> {
                val read = try {
                    if (stdinIsTerminal) {
                        val raw = readHidden("Password for ${cmd.name} (not shown): ")
                            ?: run {
                                err.println("elberia: pipe the secret in: elberia import-login NAME < file")
                                return 2
                            }
                        // A hidden prompt yields no username, so the user falls back to the one on
                        // the command line, or stays empty.
                        ReadSecret(raw, "")
                    } else SecretInput.read(stdin())
                } catch (e: IllegalArgumentException) {
                    err.println("elberia: ${e.message}")
                    return 1
                }
                buildJsonObject {
                    put("v", CliWire.V); put("op", "import")
                    put("name", cmd.name)
                    // Without a user on the command line, the one read with the secret is used.
                    put("user", cmd.user.ifEmpty { read.username })
                    put("host", cmd.host)
                    put("secret", read.secret)
                }
            }
            is CliCommand.SshNew -> buildJsonObject {
                put("v", CliWire.V); put("op", "sshnew"); put("name", cmd.name)
            }
            is CliCommand.Info -> buildJsonObject {
                put("v", CliWire.V); put("op", "info"); put("name", cmd.name)
            }
            is CliCommand.SshImport -> {
                val key = try {
                    when {
                        cmd.file != null -> readFile(cmd.file)
                        stdinIsTerminal -> {
                            err.println("elberia: give the key FILE, or pipe it in: elberia ssh-key import NAME < FILE")
                            return 2
                        }
                        else -> stdin()
                    }
                } catch (e: Exception) { err.println("elberia: could not read ${cmd.file}."); return 1 }
                buildJsonObject {
                    put("v", CliWire.V); put("op", "sshimport")
                    put("name", cmd.name); put("secret", key)
                }
            }
            is CliCommand.SaveFile -> {
                val f = File(cmd.file)
                // A folder is refused before any read is tried.
                if (f.isDirectory) { err.println("elberia: ${cmd.file} is a folder, not a file."); return 1 }
                val bytes = try { readBytes(cmd.file) }
                    catch (e: Exception) { err.println("elberia: could not read ${cmd.file}."); return 1 }
                // The limit applies to the raw bytes, and Base64 makes the request about a third
                // larger (3 bytes become 4 characters).
                if (bytes.size > org.zalvotix.vault.core.FileNote.MAX_BYTES) {
                    err.println("elberia: ${cmd.file} is too big to keep as a note (${bytes.size} bytes; about ${org.zalvotix.vault.core.FileNote.MAX_BYTES} bytes at most).")
                    return 1
                }
                // The file travels as Base64, under its own name without the path.
                buildJsonObject {
                    put("v", CliWire.V); put("op", "file")
                    put("name", cmd.name); put("file", f.name)
                    put("secret", java.util.Base64.getEncoder().encodeToString(bytes))
                }
            }
            else -> error("unreachable")
        }
        // Where to save and whether to overwrite ride along only when asked for.
        val request = if (cmd is CliCommand.Saves &&
            (cmd.vault.isNotEmpty() || cmd.folder.isNotEmpty() || cmd.kind.isNotEmpty() || cmd.replace)) {
            // Map plus, where a later key would win, but base never holds vault, folder, kind or
            // replace, so nothing is overwritten.
            JsonObject(base + buildJsonObject {
                if (cmd.vault.isNotEmpty()) put("vault", cmd.vault)
                if (cmd.folder.isNotEmpty()) put("folder", cmd.folder)
                if (cmd.kind.isNotEmpty()) put("kind", cmd.kind)
                if (cmd.replace) put("replace", true)
            })
        } else base

        // A null reply means nothing answered the IPC call, so ElbeRia is treated as not
        // running.
        val reply = send(request.toString()) ?: run {
            err.println("elberia: ElbeRia isn't running. Start it (it sits in the tray), unlock it and run this again.")
            return 4
        }
        val r = try { Json.parseToJsonElement(reply).jsonObject } catch (e: Exception) {
            err.println("elberia: ElbeRia's answer wasn't understood."); return 1
        }
        // Only a literal true counts as success; a missing or non-boolean "ok" is a failure.
        if ((r["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            err.println("elberia: ${(r["message"] as? JsonPrimitive)?.contentOrNull ?: "Not saved."}")
            // 3 when the vault is locked or there is none, 1 for anything else.
            return when ((r["error"] as? JsonPrimitive)?.contentOrNull) { "locked", "no-vault" -> 3; else -> 1 }
        }

        if (cmd is CliCommand.Info) {
            // With --json, the reply is printed whole except for "ok".
            if (cmd.json) { out.println(JsonObject(r - "ok").toString()); return 0 }
            for (k in listOf("name", "vault", "folder", "kind", "type", "changed")) {
                (r[k] as? JsonPrimitive)?.contentOrNull?.let { out.println("$k: $it") }
            }
            (r["by"] as? JsonPrimitive)?.contentOrNull?.let { by ->
                out.println("by: " + when (by) {
                    "app"  -> "the ZalvoTix app"
                    "tool" -> "the elberia command${(r["who"] as? JsonPrimitive)?.contentOrNull?.let { " ($it)" } ?: ""}"
                    else   -> "ElbeRia, another device or another program"
                })
            }
            (r["fingerprint"] as? JsonPrimitive)?.contentOrNull?.let { out.println("fingerprint: $it") }
            if ((r["waiting"] as? JsonPrimitive)?.booleanOrNull == true) out.println("waiting: not on the server yet")
            return 0
        }

        // Defaults to an empty string, so the message still prints when the reply leaves the name
        // out.
        val saved = (r["saved"] as? JsonPrimitive)?.contentOrNull ?: ""
        val verb = if ((r["replaced"] as? JsonPrimitive)?.booleanOrNull == true) "replaced" else "saved"
        // Where "Personal" comes back with folder "Work" and folderMade true, this gives "Personal
        // / Work (new folder)"; with no folder it is just "Personal".
        val where = ((r["where"] as? JsonPrimitive)?.contentOrNull ?: "") +
            (r["folder"] as? JsonPrimitive)?.contentOrNull?.let {
                " / $it" + if ((r["folderMade"] as? JsonPrimitive)?.booleanOrNull == true) " (new folder)" else ""
            }.orEmpty()
        // A folder that was asked for could not be made because the server did not answer.
        (r["folderMissed"] as? JsonPrimitive)?.contentOrNull?.let {
            err.println("elberia: the folder \"$it\" could not be made now (the server didn't answer), so it was saved in no folder.")
        }
        val waiting = if ((r["waiting"] as? JsonPrimitive)?.booleanOrNull == true) " (waiting to reach the server)" else ""

        when (cmd) {
            is CliCommand.New -> if (cmd.pipe) {
                // stdout carries only the secret line; everything for people goes to stderr.
                val secret = (r["secret"] as? JsonPrimitive)?.contentOrNull ?: run {
                    err.println("elberia: saved, but no password came back to hand on.")
                    return 1
                }
                // <user>:<password> when there is a user, the password alone otherwise.
                out.print("${if (cmd.user.isNotEmpty()) "${cmd.user}:" else ""}$secret\n")
                // Flushed so the secret is out before the human message on stderr and before the
                // process exits.
                out.flush()
                err.println("$saved: $verb in $where$waiting")
            } else out.println("$saved: $verb in $where$waiting")
            // Only the public key goes to stdout.
            is CliCommand.SshNew,
            is CliCommand.SshImport -> {
                // An empty line is printed even when no public key comes back.
                out.println((r["publicKey"] as? JsonPrimitive)?.contentOrNull ?: "")
                err.println("$saved: $verb in $where$waiting")
                // The source file goes only after the vault has saved the key.
                if (cmd is CliCommand.SshImport && cmd.delete && cmd.file != null) {
                    // A failed removal still exits 1, although the key is already in the vault.
                    if (!deleteFile(cmd.file)) {
                        err.println("elberia: saved, but ${cmd.file} could not be removed.")
                        return 1
                    }
                    err.println("Removed ${cmd.file}.")
                }
            }
            else -> out.println("$saved: $verb in $where$waiting")
        }
        return 0
    }
}

/*
 * Parses terminal arguments into one CliCommand value, never throwing: a bad argument comes back
 * as a Bad that carries the message. parse first splits the words into positional words and a map
 * of "--" flags. It then runs the checks shared by all commands: required values, non-blank vault
 * and folder, flags that take no value, a known --kind and no --kind with --folder. Finally it
 * dispatches on the first word, and each branch calls unknownOption before its own count and value
 * checks. Checks return at the first failure, so their order decides which message the user sees.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.ui.CliCommand.Agent
import org.zalvotix.vault.ui.CliCommand.Bad
import org.zalvotix.vault.ui.CliCommand.Import
import org.zalvotix.vault.ui.CliCommand.Info
import org.zalvotix.vault.ui.CliCommand.New
import org.zalvotix.vault.ui.CliCommand.SaveFile
import org.zalvotix.vault.ui.CliCommand.SshImport
import org.zalvotix.vault.ui.CliCommand.SshNew

/** Turns the arguments into a [CliCommand] for the terminal, with the reason given when they don't parse. */
object CliArgs {

    /** The words that start a command. */
    val COMMANDS = setOf(
        "new", "import-login", "ssh-key", "save-file", "info", "help", "--help",
        "machine", "list", "get", "get-file", "sign-apk",
    )

    /** What `help` prints. */
    val USAGE = """
        |elberia: put secrets into ElbeRia without seeing them. ElbeRia must be running and unlocked.
        |
        |  elberia new NAME [--user=NAME] [--host=HOST] [--length=N] [--pipe] [--vault=NAME] [--folder=NAME] [--kind=disk|root] [--replace]
        |      Make a strong password and save it as a login. With --pipe, also hand it once to the next
        |      program in a pipe (user:password when --user is given, for chpasswd). Never to a terminal.
        |  elberia import-login NAME [--user=NAME] [--host=HOST] [--vault=NAME] [--folder=NAME] [--kind=disk|root] [--replace]  < secret
        |      Save a password read from stdin (plain text, or JSON with "password" and "username").
        |  elberia ssh-key new NAME [--vault=NAME] [--folder=NAME]
        |      Make an Ed25519 key in ElbeRia and print only its public key.
        |  elberia ssh-key import NAME [FILE] [--delete] [--vault=NAME] [--folder=NAME] [--kind=signin|spare] [--replace]
        |      Bring in an unencrypted Ed25519 OpenSSH key from FILE or stdin; --delete removes FILE once saved.
        |  elberia save-file NAME FILE [--vault=NAME] [--folder=NAME]
        |      Keep a small file (up to about 4.9 KB: a keystore, a key file) as a secure note, with its
        |      SHA-256 and how to write it back. Text stays readable; anything else is kept as base64.
        |
        |  --vault=NAME   save into the vault of the server with that name (as under "Your servers", any case).
        |                 Without it: the first open vault.
        |  --folder=NAME  put it in that folder of the vault, made if there is none yet. Without it: no folder.
        |  --kind=K       a server's own entry, the one the ZalvoTix app uses (docs/server-items.md): disk, root,
        |                 signin or spare. It is REPLACED in place, after you allow it; the old value is kept in it.
        |  --replace      replace the entry of that NAME in that vault (and folder) if there is one; else save it new.
        |  elberia info NAME [--vault=NAME] [--folder=NAME] [--kind=K] [--json]
        |      Kind, when it last changed and by what, and an SSH key's public fingerprint. Never a secret.
        |  eval "$(elberia ssh-key agent)"
        |      Use ElbeRia as this shell's SSH agent. Each use is asked in ElbeRia.
        |
        |Nothing above prints or lists a saved secret. A paired machine may read ONE folder (docs/machine-read.md); it needs no ElbeRia app and no screen:
        |
        |  elberia machine pair 'LINK'    Pair this machine from the link ElbeRia shows; prints a fingerprint to compare.
        |  elberia machine status         Paired or not, the server, how reads are allowed, the fingerprint.
        |  elberia machine forget         Delete this machine's keys here (Remove in ElbeRia is what stops reads).
        |  elberia list                   The names in this machine's folder, one per line.
        |  elberia get NAME [--field=password|username|note|FIELD]
        |      One value to stdout, no line end added. Refused when stdout is a terminal.
        |  elberia get-file NAME OUT      Write a kept file to OUT (mode 600, never over an existing file), SHA-256 checked.
        |  elberia sign-apk NAME IN.apk OUT.apk [--alias=A] [--apksigner=PATH]
        |      Sign with a keystore kept in the folder; it never touches the disk. Prints the certificate SHA-256.
        |  Exit codes: 0 done, 1 refused / not in this machine's folder / removed, 2 usage, 3 not paired,
        |  4 server not reached, 5 no answer in two minutes.
    """.trimMargin()

    /**
     * Example: ["new", "db", "--length=20", "--pipe"] gives the words [new, db] and the options
     * {--length="20", --pipe=null}. That parses to New("db", "", "", 20, true, "", "", "", false).
     */
    fun parse(args: List<String>): CliCommand {
        // Words in the order typed: the command word comes first, then the names and files each
        // branch reads by index.
        val positional = mutableListOf<String>()
        // Holds null for a bare flag and a string, possibly empty, for "--x=…". Checks use `k in
        // options` for presence and `options[k]` for the value.
        val options = mutableMapOf<String, String?>()
        for (a in args) {
            // A flag is keyed by the text before '='. A bare "--x" stores null, "--x=" stores an
            // empty string, and a repeated flag keeps only its last value. "--help" also lands
            // here, so `elberia --help` leaves no words and reaches Help through the null case
            // below.
            if (a.startsWith("--")) options[a.substringBefore('=')] = if ('=' in a) a.substringAfter('=') else null
            else positional.add(a)
        }
        // These flags need a value, so a bare "--user" is refused here for every command. On info,
        // a bare "--user" therefore gets "Write --user=VALUE." and never reaches the branch's
        // "Unknown option".
        for (k in listOf("--user", "--host", "--length", "--vault", "--folder", "--kind"))
            if (k in options && options[k] == null) return Bad("Write $k=VALUE.")
        // The `!!` relies on the loop above having already returned for a null value. Blank covers
        // both "--vault=" and "--vault=  ".
        for (k in listOf("--vault", "--folder")) if (k in options && options[k]!!.isBlank()) return Bad("$k needs a name: $k=NAME.")
        // Even "--replace=" is refused, because it stores an empty string, which is not null.
        for (k in listOf("--replace", "--json")) if (options[k] != null) return Bad("$k takes no value.")
        // An absent flag becomes "", and an empty result is what later code reads as no vault or
        // no folder. Trimming turns "--vault= web " into "web".
        val vault = options["--vault"].orEmpty().trim()
        val folder = options["--folder"].orEmpty().trim()
        // A kind lives in a server's entry in a fixed place (replaced in place; the app reads it from there).
        // So it locates itself: a folder next to it is an error rather than something to ignore.
        val kind = options["--kind"]?.let { CliKind.of(it)?.code ?: return Bad("--kind is one of ${CliKind.WORDS}.") }.orEmpty()
        val replace = "--replace" in options
        // At this point a non-empty kind is one that CliKind.of accepted.
        if (kind.isNotEmpty() && folder.isNotEmpty())
            return Bad("A --kind entry lives in its server's own place (the folder Server access); leave --folder out.")
        // The first word is null when there are no words, for example with no arguments or only
        // flags.
        return when (positional.firstOrNull()) {
            "new" -> {
                // A flag outside this list, such as --json, is refused here by name.
                unknownOption(options, "--user", "--host", "--length", "--pipe", "--vault", "--folder", "--kind", "--replace")?.let { return it }
                // The shared checks never cover --pipe, so a value like "--pipe=1" is refused
                // here.
                if (options["--pipe"] != null) return Bad("--pipe takes no value.")
                val name = positional.getOrNull(1) ?: return Bad("Give the entry a name: elberia new NAME")
                // `elberia new my db` has three words, so the unquoted name is refused instead of
                // losing "db".
                if (positional.size > 2) return Bad("Put the name in quotes if it has spaces.")
                // A bare --length was already refused above. "--length=abc" and "--length=" give
                // null while the key is present, so they are refused. Without the flag,
                // DEFAULT_LENGTH is used.
                val length = options["--length"]?.toIntOrNull() ?: (if ("--length" in options) return Bad("--length needs a number.") else CliWire.DEFAULT_LENGTH)
                // Both bounds are inclusive: a length equal to MIN_LENGTH or MAX_LENGTH passes.
                if (length < CliWire.MIN_LENGTH) return Bad("--length must be at least 12.")
                if (length > CliWire.MAX_LENGTH) return Bad("--length can be at most 128.")
                // With `== true`, a null result from CliKind.of counts as not a key, so the call
                // goes on.
                if (CliKind.of(kind)?.isKey == true) return Bad("--kind=$kind is an SSH key: use ssh-key new or ssh-key import.")
                // A missing --user or --host becomes an empty string, and --pipe counts by its
                // presence alone.
                New(name, options["--user"].orEmpty(), options["--host"].orEmpty(), length, "--pipe" in options,
                    vault, folder, kind, replace)
            }
            "import-login" -> {
                unknownOption(options, "--user", "--host", "--vault", "--folder", "--kind", "--replace")?.let { return it }
                val name = positional.getOrNull(1) ?: return Bad("Give the entry a name: elberia import-login NAME < secret")
                // A third word is taken as a secret typed on the command line, so it is refused
                // instead of saved.
                if (positional.size > 2) return Bad("The secret is read from stdin, never from the command line.")
                if (CliKind.of(kind)?.isKey == true) return Bad("--kind=$kind is an SSH key: use ssh-key import.")
                Import(name, options["--user"].orEmpty(), options["--host"].orEmpty(), vault, folder, kind, replace)
            }
            "ssh-key" -> when (positional.getOrNull(1)) {
                "new" -> {
                    unknownOption(options, "--vault", "--folder", "--kind", "--replace")?.let { return it }
                    val name = positional.getOrNull(2) ?: return Bad("Give the key a name: elberia ssh-key new NAME")
                    if (positional.size > 3) return Bad("Put the name in quotes if it has spaces.")
                    // The reverse of the password commands' check: with `!= true`, a null result
                    // from CliKind.of also counts as not a key and is refused.
                    if (kind.isNotEmpty() && CliKind.of(kind)?.isKey != true) return Bad("--kind=$kind is a password: use import-login or new.")
                    SshNew(name, vault, folder, kind, replace)
                }
                "agent" -> {
                    // An empty known list means every flag is refused, --vault included.
                    unknownOption(options)?.let { return it }
                    Agent
                }
                "import" -> {
                    unknownOption(options, "--delete", "--vault", "--folder", "--kind", "--replace")?.let { return it }
                    // Like --pipe, --delete is outside the shared checks, so "--delete=yes" is
                    // caught here.
                    if (options["--delete"] != null) return Bad("--delete takes no value.")
                    val name = positional.getOrNull(2) ?: return Bad("Give the key a name: elberia ssh-key import NAME [FILE]")
                    // Up to four words are allowed, since FILE is the optional fourth: ssh-key
                    // import NAME FILE.
                    if (positional.size > 4) return Bad("Put the name in quotes if it has spaces.")
                    // A null file means the key is read from stdin.
                    val file = positional.getOrNull(3)
                    // --delete removes FILE, so without a FILE there is nothing it could act on.
                    if ("--delete" in options && file == null)
                        return Bad("--delete needs a FILE (a key read from stdin has no file to remove).")
                    if (kind.isNotEmpty() && CliKind.of(kind)?.isKey != true) return Bad("--kind=$kind is a password: use import-login or new.")
                    SshImport(name, file, "--delete" in options, vault, folder, kind, replace)
                }
                else -> Bad("Use ssh-key new, ssh-key import or ssh-key agent.")
            }
            "info" -> {
                unknownOption(options, "--vault", "--folder", "--kind", "--json")?.let { return it }
                // With --kind the name can be left out: the item it names has one.
                val name = positional.getOrNull(1) ?: (if (kind.isEmpty()) return Bad("Give the entry's name: elberia info NAME --vault=SERVER") else CliKind.of(kind)!!.title)
                if (positional.size > 2) return Bad("Put the name in quotes if it has spaces.")
                // --json counts by presence; a value on it was already refused above.
                Info(name, vault, folder, kind, "--json" in options)
            }
            "save-file" -> {
                // Because only these two flags are allowed, --kind and --replace pass the shared
                // checks but are refused here as unknown.
                unknownOption(options, "--vault", "--folder")?.let { return it }
                val name = positional.getOrNull(1) ?: return Bad("Give the entry a name and the file: elberia save-file NAME FILE")
                // Both words are needed, and the message says which one is missing.
                val file = positional.getOrNull(2) ?: return Bad("Give the file to save: elberia save-file NAME FILE")
                if (positional.size > 3) return Bad("Put the name in quotes if it has spaces.")
                SaveFile(name, file, vault, folder)
            }
            // "--help" reaches this line through the null case, because it lands in the option map
            // and leaves no words.
            null, "help", "--help" -> CliCommand.Help
            else -> Bad("Unknown command ${positional.first()}.")
        }
    }

    /** Refuses a flag this path never read, so a typo fails instead of quietly doing the default. */
    private fun unknownOption(options: Map<String, String?>, vararg known: String): CliCommand.Bad? {
        // mutableMapOf keeps insertion order, so the first unknown flag as typed is the one
        // reported. The result is null when every key is known, and then the caller goes on.
        val bad = options.keys.firstOrNull { it !in known } ?: return null
        return Bad("Unknown option $bad.")
    }
}

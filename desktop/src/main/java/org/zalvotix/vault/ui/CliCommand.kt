package org.zalvotix.vault.ui

/**
 * A parsed vault CLI command.
 */
sealed interface CliCommand {
    /** A command that acts on a vault: the target vault, the folder, the item kind and whether
     *  an existing item may be replaced. */
    sealed interface Saves : CliCommand {
        /**
         * Every implementing class defaults vault and folder to an empty string. SaveFile
         * overrides neither kind nor replace, and Info does not override replace, so the getters
         * below give SaveFile an empty kind and both a replace of false.
         */
        val vault: String
        val folder: String
        /** The kind word as given on the command line (see [CliKind]); empty when none. */
        val kind: String
            get() = ""
        /** Offer to replace an item already saved under the same name, instead of refusing. */
        val replace: Boolean
            get() = false
    }

    /** A sign-in account: generate a new password of `length`, or import an existing one. */
    class New(val name: String, val user: String, val host: String, val length: Int, val pipe: Boolean, override val vault: String = "", override val folder: String = "", override val kind: String = "", override val replace: Boolean = false) : Saves
    /**
     * Unlike New, this has no length or pipe flag, because no password is generated for an import.
     */
    class Import(val name: String, val user: String, val host: String, override val vault: String = "", override val folder: String = "", override val kind: String = "", override val replace: Boolean = false) : Saves

    /** SSH: a fresh keypair, or one imported from `file`. */
    class SshNew(val name: String, override val vault: String = "", override val folder: String = "", override val kind: String = "", override val replace: Boolean = false) : Saves
    /**
     * file is nullable here, unlike in SaveFile, so callers must handle its absence.
     */
    class SshImport(val name: String, val file: String?, val delete: Boolean, override val vault: String = "", override val folder: String = "", override val kind: String = "", override val replace: Boolean = false) : Saves

    /** Save the contents of a file under `name`. */
    class SaveFile(val name: String, val file: String, override val vault: String = "", override val folder: String = "") : Saves

    /** Look up a saved item by name; `json` selects JSON output. */
    class Info(val name: String, override val vault: String = "", override val folder: String = "", override val kind: String = "", val json: Boolean = false) : Saves

    object Agent : CliCommand
    object Help : CliCommand
    class Bad(val why: String) : CliCommand
}

package org.zalvotix.vault.ui

interface PeerFacts {

    fun exe(pid: Int): String?

    // Whether a path is owned by root alone — no non-root writer.
    fun rootOwnedOutOfReach(path: String): Boolean

    // Whether a path belongs to the given package.
    fun ownedByPackage(path: String, pkg: String): Boolean

    // The package recorded as owning a path. Null when unknown.
    fun packageOf(path: String): String? = null

    // Hex SHA-256 of the file's bytes, or null when it can't be read.
    fun sha256(path: String): String? = null

    /**
     * By default this answers 0 unless an implementation overrides it.
     */
    fun tracerPid(pid: Int): Int? = 0

    /**
     * By default this answers false unless an implementation overrides it.
     */
    fun deletedExeRootOwned(pid: Int): Boolean = false

    fun startTime(pid: Int): Long? = null

    fun uid(pid: Int): Int?

    fun envNames(pid: Int): Set<String>?

    fun cmdline(pid: Int): List<String>? = null

    /**
     * The plain check; the per-app overload calls it only for the desktop package.
     */
    fun programIntact(): Boolean

    // Same check for each built-in application: only the desktop
    // program is checked; every other app answers false.
    fun programIntact(app: OwnApp): Boolean = app.pcPackage == "zalvotix-desktop" && programIntact()

}

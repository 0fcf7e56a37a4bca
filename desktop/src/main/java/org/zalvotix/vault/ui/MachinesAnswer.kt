package org.zalvotix.vault.ui

// What came back from the app, made into something the screen can
// read: a status and a body when there was one, or an error.
class MachinesAnswer(
    val ok: Boolean,
    val status: Int = 0,
    val body: String = "",
    val error: String? = null,
) {
    /**
     * Needs a 2xx status too; an error answer keeps status 0, so it's never good.
     */
    val good get() = ok && status in 200..299

    // The body is left out so it never ends up in a log.
    override fun toString() = "MachinesAnswer($status)"
}

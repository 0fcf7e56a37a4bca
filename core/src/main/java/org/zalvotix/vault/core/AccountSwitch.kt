package org.zalvotix.vault.core

/** Moves a vault's server items into another account on the same server. */
object AccountSwitch {
    sealed class Result {
        object WrongPassword : Result()
        class Failed(val why: String) : Result()
        class Moved(val count: Int) : Result()
    }

    /**
     * Opens [email]'s account with [password] and saves there every personal server item of
     * [from] that it does not hold yet. The items stay in [from], so a failure loses nothing.
     */
    fun moveServerItems(from: ServerVault, email: String, password: String): Result {
        val to = from.otherAccount(email.trim())
        when (val o = to.open(password)) {
            is Open.Online -> {}
            Open.WrongPassword -> return Result.WrongPassword
            is Open.Refused -> return Result.Failed(o.message)
            is Open.NeedsCode, Open.WrongCode -> return Result.Failed("That account asks for a two-step code")
            Open.NotInvited -> return Result.Failed("That account doesn't exist on this server")
            else -> return Result.Failed("The server could not be reached")
        }
        val there = to.items()
        var moved = 0
        for (i in from.items().filter { it.kind.isServerItem && it.orgId.isEmpty() }) {
            if (there.any { it.sameContent(i) }) continue
            if (to.save(i.copy(id = "", revision = "", folderId = "", itemKey = "")) !is Saved.Done)
                return Result.Failed("${i.name} could not be saved in ${email.trim()}")
            moved++
        }
        return Result.Moved(moved)
    }
}

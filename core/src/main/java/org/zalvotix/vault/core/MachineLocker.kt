package org.zalvotix.vault.core

import java.security.MessageDigest

/**
 * Locks the index, items and answers for one pinned machine, so the string is
 * minted here and nowhere else.
 */
class MachineLocker(val machineId: String, private val pinned: MachinePublic) {
    /** Throws [PinMismatch] unless the server's keys are the pinned ones. */
    fun check(serverSign: ByteArray, serverBox: ByteArray) {
        // Both keys must match, and either mismatch gives the same PinMismatch.
        if (!MessageDigest.isEqual(serverSign, pinned.signPub) || !MessageDigest.isEqual(serverBox, pinned.boxPub))
            throw PinMismatch()
    }

    /**
     * INDEX with the fixed subject "index" keeps an item lock from opening as the index.
     */
    fun index(index: MachineIndex): String =
        MachineLock.lock(index.toJson().encodeToByteArray(), pinned.boxPub,
            MachineLock.aad(machineId, LockPurpose.INDEX, "index"))

    /**
     * The subject is item.id, so a lock for one item fails against another item's aad.
     */
    fun item(item: MachineItem): String =
        MachineLock.lock(item.toJson().encodeToByteArray(), pinned.boxPub,
            MachineLock.aad(machineId, LockPurpose.ITEM, item.id))

    /** Locks the item with the question bound into the aad. */
    fun answer(item: MachineItem, question: String): String =
        MachineLock.lock(item.toJson().encodeToByteArray(), pinned.boxPub,
            MachineLock.aad(machineId, LockPurpose.ANSWER, item.id, question))
}

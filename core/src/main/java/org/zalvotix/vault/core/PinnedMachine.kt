package org.zalvotix.vault.core

import java.security.MessageDigest

/** A paired machine as the owner pinned it: its public keys and the folder it may read. */
class PinnedMachine(
    val id: String,
    val name: String,
    val signPub: ByteArray,
    val boxPub: ByteArray,
    val folderId: String,
) {
    val public: MachinePublic get() = MachinePublic(signPub, boxPub)
    val fingerprint: String get() = public.fingerprint

    fun sameAs(o: PinnedMachine): Boolean =
        id == o.id && name == o.name && folderId == o.folderId &&
            MessageDigest.isEqual(signPub, o.signPub) && MessageDigest.isEqual(boxPub, o.boxPub)
}

package org.zalvotix.vault.core

import java.security.Security

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Installs Bouncy Castle as the top-priority JCA provider, replacing whatever
 * other provider is registered under the name "BC". Done once per process.
 */
internal object SshProviders {
    @Volatile private var done = false
    fun ensure() {
        // `done` is volatile, so this unlocked check sees the write made under the lock.
        if (done) return
        synchronized(this) {
            if (done) return
            val cur = Security.getProvider("BC")
            // Compared by class name, so an existing Bouncy Castle "BC" is kept and only another
            // provider under that name is replaced.
            if (cur == null || cur::class.java.name != BouncyCastleProvider::class.java.name) {
                Security.removeProvider("BC")
                Security.insertProviderAt(BouncyCastleProvider(), 1)
            }
            done = true
        }
    }
}

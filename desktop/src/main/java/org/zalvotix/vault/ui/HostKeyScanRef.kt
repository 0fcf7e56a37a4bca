package org.zalvotix.vault.ui

import org.zalvotix.vault.core.HostKeyScan

/** A reference to [HostKeyScan.scan] on a held scanner. */
private class HostKeyScanRef(private val r: HostKeyScan) :
    (String, Int) -> List<String> {
    /**
     * Host and port go to the held scanner unchanged, and its list is returned as is.
     */
    override fun invoke(host: String, port: Int) = r.scan(host, port)
}

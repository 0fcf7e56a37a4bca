package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkStandby

/** Sorts standbys by their order, lowest first. */
private class AdoptStandbysOrder : Comparator<VaultLinkStandby> {
    /**
     * Equal orders compare as zero, so ties keep whatever order the sort leaves them.
     */
    override fun compare(a: VaultLinkStandby, b: VaultLinkStandby) = a.order.compareTo(b.order)
}

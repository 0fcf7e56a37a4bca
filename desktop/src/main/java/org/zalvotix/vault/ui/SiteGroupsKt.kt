@file:JvmName("SiteGroupsKt")

package org.zalvotix.vault.ui

/** Effective site groups from the custom, global and excluded domain lists of all servers (see [SiteGroups.effective]). */
fun VaultModel.siteGroups(): List<Set<String>> {
    // Lists from every server merge, so one server's exclusion applies everywhere.
    val all = servers.toList().map { it.vault.syncDomains }
    return SiteGroups.effective(all.flatMap { it.custom }, all.flatMap { it.global }, all.flatMap { it.excluded })
}

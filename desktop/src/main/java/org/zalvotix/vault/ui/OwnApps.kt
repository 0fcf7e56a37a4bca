package org.zalvotix.vault.ui

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.CallerFacts

object OwnApps {

    val ZALVOTIX = OwnApp(
        name = "ZalvoTix",
        phonePackage = "org.zalvotix.app",
        phoneCerts = Brand.certSha256,
        pcPackage = "zalvotix-desktop",
        pcProgram = "/opt/zalvotix-desktop/bin/ZalvoTix")

    val LIBREVPN = OwnApp(
        name = "LibreVPN",
        phonePackage = "org.zalvotix.vpn",
        phoneCerts = Brand.data.vpnCertSha256,
        pcPackage = "librevpn",
        pcProgram = "/opt/librevpn/bin/librevpn")

    val all: List<OwnApp> = listOf(ZALVOTIX, LIBREVPN)

    /** The own app behind a phone-side caller, or null. Three rules in
     *  order: the package is one of ours; its uid belongs to that one
     *  package alone; one of its signing certificates is pinned. Any
     *  failing rule answers null. */
    fun phone(callingPackage: String?, uid: Int, facts: CallerFacts, apps: List<OwnApp> = all): OwnApp? {
        // An app with a blank phone package is never matched, whatever the caller passes.
        val app = apps.find {
            it.phonePackage.isNotBlank() && it.phonePackage == callingPackage
        } ?: return null
        // The uid must map to this one package alone; a uid shared by several packages, or one
        // with none, makes singleOrNull give null and the caller is refused.
        if (facts.packagesForUid(uid).singleOrNull() != callingPackage) return null
        val pins = app.phoneCerts.filter { it.isNotBlank() }
        // Hex fingerprints compare case-insensitively. Blank pins are dropped, so an app whose
        // pins are all blank matches nothing and answers null.
        if (facts.certsOf(app.phonePackage).none { c -> pins.any { it.equals(c, true) } }) return null
        return app
    }

}

package org.zalvotix.admin.brand

/**
 * The maker's own pins: the SHA-256 of the signing certificates of its phone apps, and the
 * minisign key its desktop builds' SHA256SUMS are signed with. None is known to this build,
 * so every check against them fails closed.
 */
object Brand {
    class Data(val vpnCertSha256: Set<String> = emptySet(), val minisignKey: String = "")

    val certSha256: Set<String> = emptySet()
    val data = Data()
}

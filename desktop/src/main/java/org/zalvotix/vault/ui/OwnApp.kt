package org.zalvotix.vault.ui

/** A built-in application: its phone-side package + certificates, and
 *  its PC-side package and installed program. */
class OwnApp(
    val name: String,
    val phonePackage: String,
    val phoneCerts: Set<String>,
    val pcPackage: String,
    val pcProgram: String        // absolute path of the launcher
) {
    /** Install root the launcher lives under: everything before the last "/bin/". */
    val pcRoot: String get() = pcProgram.substringBeforeLast("/bin/")

    /** The launcher's path relative to the install root. */
    val pcLauncher: String get() = pcProgram.removePrefix("$pcRoot/")
}

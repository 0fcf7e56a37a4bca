package org.zalvotix.vault.ui

import java.io.File
import org.elberia.desktop.DesktopPlatform
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.UrlHttp

/** A home folder of the test's own, so DesktopPlatform keeps its data there. */
fun testHome(dir: File): File = dir.also { System.setProperty("user.home", it.path) }

/** The model as Main joins it, on the desktop platform, with its work run inline and cheap key stretching. */
fun desktopModel(home: File, http: Http = UrlHttp(), link: ZalvoTixLink? = null): VaultModel {
    testHome(home)
    return VaultModel(DesktopPlatform(), http = http, inline = true, iterations = 1000, link = link, desktop = true)
}

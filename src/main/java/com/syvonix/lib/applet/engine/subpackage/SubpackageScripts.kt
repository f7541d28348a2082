package com.syvonix.lib.applet.engine.subpackage

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package

/**
 * The files written beside an extracted subpackage.
 */
object SubpackageScripts {
    /** __subPackageConfig.json: the package as the store lists it. */
    fun subPackageConfig(pkg: Package): String = gSon.toJson(pkg)

    /** appservice.app.js: registers the package with the applet's service script. */
    fun appServiceScript(pkg: Package): String =
        "(window.__subPackages = window.__subPackages || {})[${gSon.toJson(pkg.root ?: pkg.name)}] = ${subPackageConfig(pkg)};\n"
}

package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

/**
 * Function form of [gSon], for the callers that ask for it as getGSon().
 */
fun getGSon(): Gson = gSon

package com.syvonix.lib.applet.modules.store

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo

/** The type of miniprogram.json. */
class AppletResponseTypeToken : TypeToken<ApiResponse<FinStoreApp>>()

/** The type of framework.json. */
class FrameworkResponseTypeToken : TypeToken<ApiResponse<FrameworkInfo>>()

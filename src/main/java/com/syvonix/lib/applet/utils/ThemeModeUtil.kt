package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration

/**
 * Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode reads as "light".
 */
object ThemeModeUtil {

    /**
     * "dark" when the context's configuration is in night mode, else "light".
     */
    fun getCurrentThemeMode(context: Context): String =
            if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
}

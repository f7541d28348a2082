package com.syvonix.lib.applet.modules.store

/** The kinds of applet versions a store gives out. */
enum class FinAppletType(val value: String) {
    RELEASE("release"), TRIAL("trial"), TEMPORARY("temporary"), REVIEW("review"), DEVELOPMENT("development");

    companion object {
        /** The type named [value]; an unknown name is a release. */
        @JvmStatic
        fun parse(value: String?): FinAppletType = values().firstOrNull { it.value == value } ?: RELEASE
    }
}

package com.syvonix.lib.applet.model

/**
 * Place and size of an editor on the page, in dp from the page's top left.
 */
class EditorStyle(var left: Float = 0f, var top: Float = 0f, var width: Float = 0f, var height: Float = 0f)

/**
 * What the applet gives to create and show an input; a missing inputId stays null.
 */
open class ShowInputParams {
    var inputId: Long? = null
    var value: String? = null
    var placeholder: String? = null
    var style: EditorStyle? = null
    var holdKeyboard: Boolean = false
    var customKeyboard: Boolean = false
}

class ShowTextAreaParams : ShowInputParams()

/**
 * What the applet changes on an editor; each field left out stays null and changes nothing.
 */
open class UpdateParams {
    /**
     * Unlike ShowInputParams, a missing inputId reads as 0.
     */
    var inputId: Long = 0
    var value: String? = null
    var placeholder: String? = null
    var style: EditorStyle? = null
    var hidden: Boolean? = null
}

class UpdateInputParams : UpdateParams()

class UpdateTextAreaParams : UpdateParams()

/*
 * Holds a width and height that can be changed in place, compares by value, and converts to a Size
 * built from the current values.
 */
package com.syvonix.lib.applet.size

import com.syvonix.lib.applet.utils.Size

class MutableSize(
    var width: Int,
    var height: Int
) {

    fun isEmpty(): Boolean {
        // Empty when either side is zero.
        return width == 0 || height == 0
    }

    fun toSize(): Size {
        return Size(width, height)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is MutableSize) {
            if (width != other.width) return false
            if (height != other.height) return false
            return true
        }
        return false
    }

    /**
     * Example: width 2 and height 3 give 31 × 2 + 3 = 65. Because the fields are mutable, changing
     * a size used as a hash key breaks lookups.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        return result
    }

    override fun toString(): String {
        return "MutableSize(width=$width, height=$height)"
    }

}

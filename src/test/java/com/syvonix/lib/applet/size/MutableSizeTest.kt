/*
 * Checks that MutableSize is empty when either side is zero, converts to an equal Size, and has
 * value equality with matching hash codes.
 */
package com.syvonix.lib.applet.size

import com.syvonix.lib.applet.utils.Size
import org.junit.Assert.*
import org.junit.Test

/**
 * 65536 on both sides is compared with itself and with a size differing on one side.
 */
class MutableSizeTest {
    @Test
    fun emptinessAndEquality() {
        val size = MutableSize(65536, 65536)
        assertFalse(size.isEmpty())
        assertTrue(MutableSize(0, 5).isEmpty() && MutableSize(5, 0).isEmpty())
        assertEquals(Size(65536, 65536), size.toSize())
        assertEquals(MutableSize(65536, 65536), size)
        assertEquals(MutableSize(65536, 65536).hashCode(), size.hashCode())
        assertNotEquals(MutableSize(65536, 1), size)
    }
}

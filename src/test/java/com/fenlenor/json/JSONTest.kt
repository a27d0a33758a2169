package com.fenlenor.json

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JSONTest {

    @Test
    fun nullsAreWrittenAndArraysAndSetsAreReadAsTheirOwnClass() {
        assertEquals("""{"a":null,"b":[1,null]}""", JSON.toJSON(linkedMapOf("a" to null, "b" to listOf(1, null))))

        val names: Array<String> = JSON.fromJSON("""["x","y"]""", Array<String>::class.java, String::class.java)
        assertArrayEquals(arrayOf("x", "y"), names)
        val numbers: Set<*> = JSON.fromJSON("[1,2,1]", Set::class.java, Int::class.javaPrimitiveType!!)
        assertEquals(setOf(1, 2), numbers)
    }
}

package com.fenlenor.extensions

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The string and JSON helpers that the download, upload and bridge plugins name files and read
 * arguments with.
 */
@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    @Test
    fun fileNameAndSuffixComeFromTheLastPathSegmentWithoutTheQuery() {
        assertEquals("Report.PDF", "https://host/a/b/Report.PDF?sign=1".fileName())
        assertEquals("pdf", "https://host/a/b/Report.PDF?sign=1".fileSuffix())
        assertEquals("", "https://host/download".fileSuffix())
        assertEquals("archive.tar", "archive.tar.gz".nameWithoutExtension())
        assertEquals(".bashrc", ".bashrc".nameWithoutExtension())
    }

    @Test
    fun arrayArgumentIsReadAsStringsAndAnythingElseAsNull() {
        val args = JSONObject("""{"urls":["a",2,true],"url":"a"}""")
        assertEquals(listOf("a", "2", "true"), args.getArray2List("urls"))
        assertNull(args.getArray2List("url"))
        assertNull(args.getArray2List("none"))
    }
}

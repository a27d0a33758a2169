package com.fenlenor.android.widget

import android.os.Looper
import com.fenlenor.android.widget.recyclerView.ComponentAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentAdapterTest {

    @Test
    fun changesMadeWhileADiffRunsBuildOnTheListJustSet() {
        val adapter = ComponentAdapter()
        adapter.setData(listOf("a"))

        adapter.setData(listOf("b"))
        adapter.addData(listOf("c"))
        adapter.showFooter()
        repeat(50) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(listOf("b", "c"), adapter.getData())
        assertEquals(3, adapter.itemCount)
    }
}

/*
 * Wheel selection handler: puts the chosen tenant's platformCode, or an empty string if it is
 * null, into the shared ref that confirm reads. It also saves the code to SP right away.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.network.TenantListData
import dev.aige.wheelpicker.WheelPicker
import kotlin.jvm.internal.Ref

internal class TenantItemSelectedListener(
    private val selectedPlatformCode: Ref.ObjectRef<String>,
    private val list: List<TenantListData>,
) : WheelPicker.OnItemSelectedListener {
    override fun onItemSelected(picker: WheelPicker?, data: Any?, index: Int) {
        selectedPlatformCode.element = list[index].platformCode ?: ""
        SP.putValue("platformCode", selectedPlatformCode.element)
    }
}

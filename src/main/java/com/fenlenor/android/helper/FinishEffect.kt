/*
 * Common view effect carrying an optional Bundle, null by default.
 */
package com.fenlenor.android.helper

import android.os.Bundle
import com.fenlenor.android.mvi.CommonViewEffect

data class FinishEffect(val bundle: Bundle? = null) : CommonViewEffect

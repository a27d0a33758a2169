/*
 * Three results of a WW login, where only Success carries a code.
 */
package com.evmedex.im.helper

sealed interface WWLoginRes{
    data class Success(val code:String):WWLoginRes
    object Cancel:WWLoginRes
    object Fail:WWLoginRes
}

/*
 * Lists the outcomes an authentication step can report, including loading.
 */
package com.evmedex.im.helper

enum class AuthType {
    SUCCESS, FAILED, CANCEL, OTHER_AUTH, LOADING
}

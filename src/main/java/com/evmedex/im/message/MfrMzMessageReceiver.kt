/*
 * Subclasses MeizuPushReceiver without overrides, so its push handling runs unchanged under this
 * class.
 */
package com.evmedex.im.message

import org.android.agoo.mezu.MeizuPushReceiver

class MfrMzMessageReceiver : MeizuPushReceiver()

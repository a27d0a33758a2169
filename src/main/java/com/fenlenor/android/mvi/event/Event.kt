package com.fenlenor.android.mvi.event

/**
 * 事件接口.
 */
interface Event

package com.fenlenor.android.manager

/**
 * Network check result
 */
data class PingResult(
    val remoteHost: String,
    val remotePort: Int,
    val reachable: Boolean,
    val error: String,
    val time: Long
)

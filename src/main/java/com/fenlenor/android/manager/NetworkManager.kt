package com.fenlenor.android.manager

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

fun Inet4Address.toInt(): Int = address
    .mapIndexed { index, byte ->
        (byte.toInt() and 0xFF).let {
            if (index == 0) it else it shl (index * 8)
        }
    }
    .reduce(Int::or)


@Throws(UnknownHostException::class)
fun Int.toInetAddress(): InetAddress {
    val bytes = ByteArray(4)
    repeat(4) {
        bytes[it] = (this.let { addr ->
            if (it == 0) addr else addr shr (it * 8)
        } and 0xFF).toByte()
    }
    return bytes.let(InetAddress::getByAddress)
}

/*
 * Wraps an Int code as a typed source kind that is stored as a plain Int where no boxing is
 * needed. The companion defines seven kinds, from UNKNOWN (0) to CONTENT (6).
 */
package com.fenlenor.image.loader

@JvmInline
value class SourceType(private val sourceType: Int) {

    companion object {

        // 未指定
        val UNKNOWN = SourceType(0)

        // 网络请求地址
        val NETWORK = SourceType(1)

        // assets目录
        val ASSET = SourceType(2)

        // 本地地址
        val FILE = SourceType(3)

        // 资源
        val RES = SourceType(4)

        // raw资源（R.raw.xxx）
        val RAW = SourceType(5)

        // 本地协议地址
        val CONTENT = SourceType(6)

    }
}

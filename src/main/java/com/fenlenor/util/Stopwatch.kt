/*
 * Measures elapsed nanoseconds between a start and an end mark; instances come only from start(),
 * and end() must run before durations mean anything.
 */
package com.fenlenor.util

import java.util.concurrent.TimeUnit

class Stopwatch private constructor() {
    /** 起点时间 */
    private var from: Long = 0

    /** 终点时间  */
    private var to: Long = 0

    /** 重新开始计时  */
    fun restart(){
        // Only the start mark moves; the previous end mark stays until end() is called again.
        from= System.nanoTime()
    }

    /**  结束计时  */
    fun end(){
        to= System.nanoTime()
    }

    fun getBeginTime(): Long {
        return from
    }

    fun getEndTime(): Long {
        return to
    }


    fun getDuration(): Long {
        return to - from
    }

    /** 获取指定单位的耗时  */
    fun getDuration(unit: TimeUnit): Long {
        // Conversion truncates, so 1,500,000 ns in MILLISECONDS gives 1.
        return unit.convert(getDuration(), TimeUnit.NANOSECONDS)
    }

    override fun toString(): String {
        return "总耗时：" + Formatter.formatTime(to - from, TimeUnit.NANOSECONDS)
    }

    companion object {
        @JvmStatic
        fun start(): Stopwatch {
            val stopwatch = Stopwatch()
            stopwatch.from = System.nanoTime()
            return stopwatch
        }
    }
}

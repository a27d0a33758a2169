package com.fenlenor.util

import java.security.SecureRandom

/**
 * 随机数工具类
 * RandomUtil
 *
 */
object RandomUtil {

    const val NUMBER = "0123456789"
    const val CHARACTER = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    const val ALL = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /**
     * 随机Int
     * @param min 最小值
     * @param max 最大值
     * @return Int
     */
    fun getRandomInt(min: Int, max: Int): Int {
        // nextInt(max - min) throws unless max is greater than min. The result runs from min to
        // max - 1, so getRandomInt(100) gives 0 to 99.
        return SecureRandom().nextInt(max - min) + min
    }

    /**
     * 随机Int
     * @param max 最大值
     * @return Int
     */
    fun getRandomInt(max: Int): Int {
        return getRandomInt(0, max)
    }

    /**
     * 随机Int
     * @return Int
     */
    fun getRandomInt(): Int {
        return getRandomInt(0, 100)
    }

    /**
     * 随机Long
     * @param min 最小值
     * @param max 最大值
     * @return Long
     */
    fun getRandomLong(min: Long, max: Long): Long {
        // nextFloat is in [0, 1), so the product stays below max - min before toLong truncates;
        // getRandomLong(0, 100) gives 0 to 99.
        return (SecureRandom().nextFloat() * (max - min)).toLong() + min
    }

    /**
     * 随机Long
     * @param max 最大值
     * @return Long
     */
    fun getRandomLong(max: Long): Long {
        return getRandomLong(0, max)
    }

    /**
     * 随机Long
     * @return Long
     */
    fun getRandomLong(): Long {
        return getRandomLong(0, 100)
    }

    /**
     * 随机Float
     * @param min 最小值
     * @param max 最大值
     * @return Float
     */
    fun getRandomFloat(min: Float, max: Float): Float {
        // nextFloat in [0, 1) is scaled onto the span starting at min, so min 10 and max 20 give
        // values from 10 toward 20.
        return SecureRandom().nextFloat() * (max - min) + min
    }

    /**
     * 随机Float
     * @param max 最大值
     * @return Float
     */
    fun getRandomFloat(max: Float): Float {
        return getRandomFloat(0f, max)
    }

    /**
     * 随机Float
     * @return Float
     */
    fun getRandomFloat(): Float {
        return getRandomFloat(0f, 100f)
    }

    /**
     * 随机Double
     * @param min 最小值
     * @param max 最大值
     * @return Double
     */
    fun getRandomDouble(min: Double, max: Double): Double {
        return SecureRandom().nextDouble() * (max - min) + min
    }

    /**
     * 随机Double
     *
     * @param max 最大值
     * @return Double
     */
    fun getRandomDouble(max: Double): Double {
        return getRandomDouble(0.0, max)
    }

    /**
     * 随机Double
     * @return Double
     */
    fun getRandomDouble(): Double {
        return getRandomDouble(0.0, 100.0)
    }

    /**
     * 随机Boolean
     * @return Boolean
     */
    fun getRandomBoolean(): Boolean {
        return SecureRandom().nextBoolean()
    }

    /**
     * 随机String
     * @param length 长度
     * @param source 范围
     * @return String
     */
    fun getRandomString(length: Int, source: String = CHARACTER): String {
        val stringBuilder = StringBuilder(length)
        val len = source.length
        for (i in 0 until length) {
            // getRandomInt(len) yields 0 until len, so every index is in range; an empty source
            // makes nextInt throw.
            stringBuilder.append(source[getRandomInt(len)])
        }
        return stringBuilder.toString()
    }

}

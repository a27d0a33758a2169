/*
 * Keeps idle objects for reuse so callers can take one instead of building a new one. SimplePool
 * holds returned objects in a list that is created on first use and capped at maxSize, and calls
 * create only when that list is empty. A duplicate release throws, and each object is cleaned
 * before it is stored. SynchronizedPool runs the same two calls while holding the pool's own lock.
 */
package com.fenlenor.util

/**
 * 对象池
 *
 */
class Pools {

    /**
     * The minimal set of methods that a Pool needs to implement.
     */
    interface Pool<T> {
        /**
         * 从对象池取出
         */
        fun acquire(): T

        /**
         * 使用完成后放回对象池
         */
        fun release(instance: T): Boolean

        /**
         * 使用后自动放回对象池
         */
        fun use(body: (T) -> Unit) {
            val t = acquire()
            body(t)
            // The Boolean from release is dropped, so an object that a full pool refuses is simply
            // let go.
            release(t)
        }

        /**
         * 使用后自动放回对象池(带返回值)
         */
        fun <R> useWithResult(body: (T) -> R): R {
            val t = acquire()
            val result = body(t)
            release(t)
            return result
        }
    }

    /**
     * Simple (non-synchronized) pool implementation.
     */
    open class SimplePool<T>
    @JvmOverloads constructor(
        private val maxSize: Int,
        private val create: () -> T,
        private val clean: (T) -> Unit = { },
        private val contains: (List<T>, T) -> Boolean = { list, t -> list.contains(t) }
    ) : Pool<T> {

        private val mPool: MutableList<T> by lazy { ArrayList<T>(maxSize) }

        override fun acquire(): T {
            return if (mPool.isNotEmpty()) {
                // Takes the earliest stored object first.
                mPool.removeAt(0)
            } else create()
        }

        override fun release(instance: T): Boolean {
            // The default check uses equals, so two equal but distinct objects also count as
            // duplicates.
            if (contains(mPool, instance)) {
                throw IllegalStateException("Already in the pool!")
            }
            // With maxSize 2 and two objects stored, a third release returns false and skips
            // clean.
            if (mPool.size < maxSize) {
                clean(instance)
                return mPool.add(instance)
            }
            return false
        }

    }

    /**
     * Synchronized pool implementation.
     */
    class SynchronizedPool<T>
    @JvmOverloads constructor(
            maxSize: Int,
            create: () -> T,
            clean: (T) -> Unit = { },
            contains: (List<T>, T) -> Boolean = { list, t -> list.contains(t) }
    ) : SimplePool<T>(maxSize, create, clean, contains) {

        override fun acquire(): T {
            // Both calls lock the same monitor, so they never run at the same time on one pool.
            synchronized(this) { return super.acquire() }
        }

        override fun release(instance: T): Boolean {
            synchronized(this) { return super.release(instance) }
        }

    }

}

package com.fenlenor.image.loader

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadPoolTest {

    private class Meet(val both: CountDownLatch) : Runnable, Comparable<Meet> {
        override fun run() {
            both.countDown()
            both.await(10, TimeUnit.SECONDS)
        }

        override fun compareTo(other: Meet) = 0
    }

    @Test
    fun requestsSubmittedTogetherRunTogether() {
        val pool = Configuration.createThreadPool(2, "imageRequestThread")
        val both = CountDownLatch(2)

        repeat(2) { pool.execute(Meet(both)) }

        assertTrue(both.await(3, TimeUnit.SECONDS))
    }
}

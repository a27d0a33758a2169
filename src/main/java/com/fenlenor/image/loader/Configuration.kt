/*
 * Bundles what an image load needs into one value: the memory and disk caches, default and
 * per-source cache strategies, factories that create a Request per SourceType and a
 * DrawableDecoder per ImageType, and two executors plus a main-thread Handler. Requests and
 * decoders are not created for each call. useRequest and useDrawableDecoder lazily build one pool
 * per key from the factory maps and lend an instance to the caller's block. Settings change
 * through Builder, which copies a configuration's settings and lets them be edited. Its build()
 * makes a new Configuration with fresh executors and then applies the thread limits.
 */
package com.fenlenor.image.loader

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.fenlenor.cache.DiskCache
import com.fenlenor.cache.MemoryCache
import com.fenlenor.util.Pools
import java.io.File
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Being a data class, equals, hashCode and copy cover only the constructor properties. copy() or
 * any new instance still creates its own two executors and empty instance pools in the class body.
 */
data class Configuration internal constructor(
        val memoryCache: MemoryCache<Drawable> = createMemoryCacheBuilder().setMaxMemorySizeRatio(0.2f).build(),
        val diskCache: DiskCache<ByteArray> = createDiskCacheBuilder().build(),
        val defaultMemoryCacheStrategy: CacheStrategy = CacheStrategy.RESULT,
        val defaultDiskCacheStrategy: CacheStrategy = CacheStrategy.ALL,
        val memoryCacheStrategy: Map<SourceType, CacheStrategy> = emptyMap(),
        val diskCacheStrategy: Map<SourceType, CacheStrategy> = emptyMap(),
        val requestMap: Map<SourceType, () -> Request> = mapOf(
                SourceType.ASSET to { AssetRequest() },
                SourceType.CONTENT to { ContentRequest() },
                SourceType.FILE to { FileRequest() },
                SourceType.NETWORK to { NetworkRequest.URLConnectionRequest(5000, 15000) },
                SourceType.RAW to { RawRequest() }
        ),
        val drawableDecoderMap: Map<ImageType, () -> DrawableDecoder> = mapOf(
                ImageType.PNG to { DrawableDecoder.BitmapDrawableDecoder() },
                ImageType.JPEG to { DrawableDecoder.BitmapDrawableDecoder() }
        ),
        val bitmapConfig: Bitmap.Config? = null
) {
    // Filled lazily with one pool per key on first use, so a key that is never used never gets a
    // pool.
    private val requestPools: MutableMap<SourceType, Pools.SynchronizedPool<Request>> = mutableMapOf()
    private val drawableDecoderPools: MutableMap<ImageType, Pools.SynchronizedPool<DrawableDecoder>> = mutableMapOf()
    // With 8 processors this pool starts with core and maximum 8. If no earlier pool used the
    // name, its first eight threads are named imageRequestThread_0 through imageRequestThread_7.
    val requestThreadPool: ThreadPoolExecutor = createThreadPool(Runtime.getRuntime().availableProcessors(), "imageRequestThread")
    // A size of 1 skips the numbering, so the single thread is named plainly imageDecodeThread.
    val drawableDecodeThreadPool: ThreadPoolExecutor = createThreadPool(1, "imageDecodeThread")
    val mainHandler = Handler(Looper.getMainLooper())

    fun newBuilder(): Builder {
        return Builder(this)
    }

    // The pool's capacity is read from the executor's maximumPoolSize when the pool is first
    // created, so after build() it follows setRequestThreadMaxSize. getValue throws
    // NoSuchElementException when requestMap has no factory for sourceType.
    fun useRequest(sourceType: SourceType, body: (Request) -> ByteArray): ByteArray {
        return requestPools.getOrPut(sourceType) { Pools.SynchronizedPool(requestThreadPool.maximumPoolSize, { requestMap.getValue(sourceType)() }) }
                .useWithResult(body)
    }

    // Uses the same lending scheme as useRequest, keyed by ImageType. By default only PNG and JPEG
    // have factories, so any other ImageType without a setDrawableDecoder entry makes getValue
    // throw.
    fun useDrawableDecoder(imageType: ImageType, body: (DrawableDecoder) -> Drawable): Drawable {
        return drawableDecoderPools.getOrPut(imageType) { Pools.SynchronizedPool(drawableDecodeThreadPool.maximumPoolSize, { drawableDecoderMap.getValue(imageType)() }) }
                .useWithResult(body)
    }

    // Starts from the given configuration's values. The caches come through their own newBuilder,
    // the maps as mutable copies, and the thread limits from the current executors, so editing the
    // builder leaves cfg's maps untouched.
    class Builder(cfg: Configuration) {
        private val memoryCacheBuilder = cfg.memoryCache.newBuilder()
        private val diskCacheBuilder = cfg.diskCache.newBuilder()
        private var defaultMemoryCacheStrategy = cfg.defaultMemoryCacheStrategy
        private var defaultDiskCacheStrategy = cfg.defaultDiskCacheStrategy
        private val memoryCacheStrategy = cfg.memoryCacheStrategy.toMutableMap()
        private val diskCacheStrategy = cfg.diskCacheStrategy.toMutableMap()
        private val requestMap = cfg.requestMap.toMutableMap()
        private val drawableDecoderMap = cfg.drawableDecoderMap.toMutableMap()
        /**
         * Defaults to the source executor's current maximum, so a configuration built through
         * newBuilder() keeps the limit of the one it came from.
         */
        private var requestThreadMaxSize: Int = cfg.requestThreadPool.maximumPoolSize
        private var drawableDecodeThreadMaxSize: Int = cfg.drawableDecodeThreadPool.maximumPoolSize
        private var bitmapConfig: Bitmap.Config? = cfg.bitmapConfig

        fun setMemoryCacheMaxSize(maxSize: Int): Builder {
            memoryCacheBuilder.setMaxMemorySize(maxSize)
            return this
        }

        fun setMemoryCacheMaxSizeRatio(ratio: Float): Builder {
            memoryCacheBuilder.setMaxMemorySizeRatio(ratio)
            return this
        }

        fun setDiskCacheMaxSize(maxSize: Long): Builder {
            diskCacheBuilder.setDiskCacheSize(maxSize)
            return this
        }

        fun setDiskCacheDir(path: String): Builder {
            diskCacheBuilder.setDiskCacheDir(path)
            return this
        }

        fun setDiskCacheDir(dir: File): Builder {
            diskCacheBuilder.setDiskCacheDir(dir)
            return this
        }

        fun setDefaultMemoryCacheStrategy(strategy: CacheStrategy): Builder {
            defaultMemoryCacheStrategy = strategy
            return this
        }

        fun removeAllMemoryCacheStrategy(): Builder {
            memoryCacheStrategy.clear()
            return this
        }

        fun removeMemoryCacheStrategy(sourceType: SourceType): Builder {
            memoryCacheStrategy.remove(sourceType)
            return this
        }

        fun setMemoryCacheStrategy(sourceType: SourceType, cacheStrategy: CacheStrategy): Builder {
            memoryCacheStrategy[sourceType] = cacheStrategy
            return this
        }

        fun setDefaultDiskCacheStrategy(strategy: CacheStrategy): Builder {
            defaultDiskCacheStrategy = strategy
            return this
        }

        fun removeAllDiskCacheStrategy(): Builder {
            diskCacheStrategy.clear()
            return this
        }

        fun removeDiskCacheStrategy(sourceType: SourceType): Builder {
            diskCacheStrategy.remove(sourceType)
            return this
        }

        fun setDiskCacheStrategy(sourceType: SourceType, cacheStrategy: CacheStrategy): Builder {
            diskCacheStrategy[sourceType] = cacheStrategy
            return this
        }

        fun setRequest(sourceType: SourceType, requestGetter: () -> Request): Builder {
            requestMap[sourceType] = requestGetter
            return this
        }

        fun setDrawableDecoder(imageType: ImageType, decoderGetter: () -> DrawableDecoder): Builder {
            drawableDecoderMap[imageType] = decoderGetter
            return this
        }

        fun setRequestThreadMaxSize(maxSize: Int): Builder {
            requestThreadMaxSize = maxSize
            return this
        }

        fun setDrawableDecodeThreadMaxSize(maxSize: Int): Builder {
            drawableDecodeThreadMaxSize = maxSize
            return this
        }

        fun setBitmapConfig(bitmapConfig: Bitmap.Config?): Builder {
            this.bitmapConfig = bitmapConfig
            return this
        }

        fun build(): Configuration {
            val configuration = Configuration(
                    memoryCacheBuilder.build(),
                    diskCacheBuilder.build(),
                    defaultMemoryCacheStrategy,
                    defaultDiskCacheStrategy,
                    memoryCacheStrategy,
                    diskCacheStrategy,
                    requestMap,
                    drawableDecoderMap,
                    bitmapConfig
            )
            // ThreadPoolExecutor rejects a maximum below its core size with
            // IllegalArgumentException. The core size stays at the value createThreadPool gave it
            // (the processor count, or 1 for decoding), so setting a smaller maximum makes build()
            // throw here.
            configuration.requestThreadPool.maximumPoolSize = requestThreadMaxSize
            configuration.drawableDecodeThreadPool.maximumPoolSize = drawableDecodeThreadMaxSize
            return configuration
        }
    }

    companion object {
        /**
         * Shared by every pool made here and keyed by thread name, so numbering continues across
         * Configurations. A second request pool's threads are numbered after the last number the
         * first one used.
         */
        private val threadNumberMap = mutableMapOf<String, AtomicInteger>()

        internal fun createThreadPool(maxSize: Int, threadName: String): ThreadPoolExecutor {
            // The queue is unbounded, so the pool only grows to its core size: core and maximum are
            // both maxSize, and core threads also end after 60 idle seconds. PriorityBlockingQueue
            // orders tasks by their natural ordering, so submitted tasks must be Comparable or the
            // queue throws ClassCastException.
            return ThreadPoolExecutor(
                    maxSize,
                    maxSize,
                    60,
                    TimeUnit.SECONDS,
                    PriorityBlockingQueue()
            ) { r: Runnable ->
                val thread = Thread(r)
                // Daemon threads do not stop the JVM from exiting, even while loads are still
                // queued.
                thread.isDaemon = true
                val n: AtomicInteger?
                var name = threadName
                // Pools with more than one thread get a running number appended to each thread name
                if (maxSize != 1) {
                    n = threadNumberMap.getOrPut(name) { AtomicInteger() }
                    name = "${name}_${n.getAndIncrement()}"
                }
                thread.name = name
                thread
            }.apply { allowCoreThreadTimeOut(true) }
        }
    }
}

package com.fenlenor.image.loader

import android.graphics.drawable.Drawable
import com.fenlenor.cache.CacheConvert
import com.fenlenor.cache.DiskCache
import com.fenlenor.cache.MemoryCache
import com.fenlenor.util.CacheFileUtils

/**
 * Memory cache of drawables weighed in bytes.
 */
internal fun createMemoryCacheBuilder(): MemoryCache.Builder<Drawable> =
    MemoryCache.Builder<Drawable>().setMemoryCacheItemSize(MemoryCacheSizeCalculator)

/**
 * Disk cache of image bytes in the "images" cache folder.
 */
internal fun createDiskCacheBuilder(): DiskCache.Builder<ByteArray> =
    DiskCache.Builder<ByteArray>()
        .setDiskCacheDir(CacheFileUtils.getCacheDir("images"))
        .setConvert(CacheConvert.ByteArrayConvert)

/**
 * The largest power-of-two sample size that keeps the image at least [reqWidth] x [reqHeight];
 * a side that is not asked for (<= 0) does not limit it.
 */
internal fun calcScale(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
    var inSampleSize = 1
    if (reqWidth <= 0 && reqHeight <= 0) return inSampleSize
    while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth) &&
        (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)
    ) {
        inSampleSize *= 2
    }
    return inSampleSize
}

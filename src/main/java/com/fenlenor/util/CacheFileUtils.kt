package com.fenlenor.util

import android.os.Environment
import com.fenlenor.extensions.create
import java.io.File

/**
 * 缓存文件位置
 */
object CacheFileUtils {

    /**
     * 创建文件
     *
     * @param fileName 文件名
     * @param dirName  文件夹名
     * @param isCreate 是否创建
     * @param isDir    是否文件夹
     * @return 生成的文件
     */
    fun createFile(
        fileName: String,
        dirName: String,
        isCreate: Boolean = true,
        isDir: Boolean = false
    ): File = File(dirName, fileName).create(isCreate, isDir)

    /**
     * 创建文件
     *
     * @param fileName 文件名
     * @param dirName  文件夹名
     * @param isCreate 是否创建
     * @param isDir    是否文件夹
     * @return 生成的文件
     */
    fun createFile(
        fileName: String,
        dirName: File,
        isCreate: Boolean = true,
        isDir: Boolean = false
    ): File = File(dirName, fileName).create(isCreate, isDir)

    /**
     * 获取缓存文件
     * 需要调用删除方法
     * @param name 随机名称
     * @param suffix 文件名尾缀
     * @return 生成的缓存文件
     */
    fun getTempFile(suffix: String, name: String = RandomUtil.getRandomString(32)): File = File.createTempFile(name, suffix)

    /**
     * 获取缓存目录
     * @param isInner   是否从内部存储获取目录
     * @return 缓存目录
     */
    @Suppress("DEPRECATION")
    private fun getCacheDirCompat(isInner: Boolean = false): File {
        val application = ContextHolder.get()
        return if (isInner) {
            application.cacheDir
        } else {
            // externalCacheDir is null when external storage is unavailable, so internal cache is
            // used instead.
            application.externalCacheDir ?: application.cacheDir
        }
    }

    /**
     * An empty dirName, or a null from block, falls back to defFile.
     */
    private fun getDirName(dirName: String, defFile: File, block: (String) -> File?): File {
        if (dirName.isNotEmpty()) {
            block(dirName)?.also {
                return it
            }
        }
        return defFile
    }

    /**
     * 获取缓存目录
     * 项目默认缓存目录 或者 缓存文件夹
     * @param name      目录下文件名
     * @param isCreate  是否创建
     * @param isInner   是否内除存储
     * @return 缓存目录
     */
    fun getCacheDir(
        name: String,
        isCreate: Boolean = true,
        isInner: Boolean = false
    ): File {
        val cacheDir = getCacheDirCompat(isInner)
        // isDir is true, so name becomes a subdirectory of the cache directory.
        return createFile(name, cacheDir, isCreate, true)
    }

    /**
     * 获取缓存目录下的文件
     * 项目默认缓存目录 或者 缓存文件夹
     * @param fileName 文件名
     * @param dirName 文件夹名
     * @param isCreate  是否创建
     * @param isInner 是否内除存储
     * @return 文件
     */
    fun getCacheFile(
        fileName: String,
        dirName: String = "",
        isCreate: Boolean = true,
        isInner: Boolean = false
    ): File {
        val cacheDir = getCacheDirCompat(isInner)
        // The subdirectory is always created, even when isCreate is false; e.g. ("a.txt", "img")
        // gives <cache>/img/a.txt.
        val defFile = getDirName(dirName, cacheDir) { getCacheDir(it, isInner = isInner) }
        return createFile(fileName, defFile, isCreate, false)
    }

    /**
     * 获取下载目录
     */
    @Suppress("DEPRECATION")
    fun getDownloadDir(): File = getCacheDir(Environment.DIRECTORY_DOWNLOADS, isInner = false)

    /**
     * 获取下载目录下的文件
     * 如果目录不存在就创建目录
     * @param fileName 文件名
     * @param dirName  文件夹地址
     * @param isCreate  是否创建文件
     * @return 下载目录
     */
    fun getDownloadFile(fileName: String, dirName: String = "", isCreate: Boolean = false): File {
        val downloadDir = getDownloadDir()
        // The named subdirectory is always created; the file itself only when isCreate is true,
        // which defaults to false.
        val defFile = getDirName(dirName, downloadDir) { createFile(it, getDownloadDir(), true, true) }
        return createFile(fileName, defFile, isCreate)
    }

    /**
     * 快捷值 Environment 的 @see [Environment]
     */
    fun getExternalStoragePublicDirectory(type: String): File = Environment.getExternalStoragePublicDirectory(type)
}

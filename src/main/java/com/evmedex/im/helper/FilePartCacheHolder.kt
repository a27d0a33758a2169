package com.evmedex.im.helper

import java.io.File

/**
 * The cache file an uploaded part was written to, kept so that the part can be sent again or deleted.
 */
class FilePartCacheHolder(val partFile: File)

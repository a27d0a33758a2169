package com.fenlenor.util

import android.graphics.Bitmap

/**

image compress info

If you want to reduce the compression and do not want to define a new one, you need to modify [quality], for example, to 90

@property [isCompress] whether the image needs to compress, default [true]
@property [maxSize] Image size less after compression,default [80kb] = 1024 * 80
@property [maxW] Image max [width] after compression,default [400]
@property [maxH] Image max [height] after compression,default [800]
@property [quality] Image max [quality] after compression,default [100]
@property [format] Image compression format, default is [null], which will be determined inside the method,don't use the format that default is null in expand use.
 */
data class ImageCompressInfo(
    var isCompress: Boolean = true,
    var maxSize: Int = 1024 * 80,
    var maxW: Int = 400,
    var maxH: Int = 800,
    var quality: Int = 100,
    var format: Bitmap.CompressFormat? = null
)

package com.fenlenor.image.loader

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.fenlenor.android.jetpack.lifecycle.viewLifecycleOwner
import com.fenlenor.android.widget.LabelView
import com.fenlenor.image.CropMode
import com.fenlenor.image.ScaleMode
import com.fenlenor.image.bitmapDrawable
import com.fenlenor.image.colorDrawable
import com.fenlenor.util.ContextHolder

import java.io.File
import java.io.FileNotFoundException

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 图片加载器
 *
 * 比如设置占位图和错误图加载圆形图片：
 * ```
 *  ImageLoader.with(this) //获取请求方提供的上下文、生命周期对象
 *                //自定义加载资源，换成自己的
 *                .network("http://203.0.113.10/image1.jpg")
 *                //或者 .resId(R.mipmap.img1)
 *                //占位图
 *                .placeholderColor(Color.YELLOW)
 *                .errorColor(Color.CYAN)
 *                //设置图片的宽高
 *                .size(300, 300).centerCircle()
 *                //加载图片
 *                .intoImage(imageView)
 *```
 *
 * @property params ImageLoaderParams
 * @constructor
 */
class ImageLoader private constructor(private val params: ImageLoaderParams) {
    companion object {

        //默认配置
        var configuration = Configuration()
            /**
             * Only code in this module can replace the configuration directly; everyone else goes
             * through configuration { }.
             */
            internal set

        /**
         * 修改全局配置，旧配置的内存缓存和磁盘缓存会被关闭
         */
        fun configuration(body: (Configuration.Builder).() -> Unit) = configuration
                .newBuilder()
                .apply(body)
                .apply {
                    // Here `configuration` still refers to the old instance, because the new one
                    // is assigned only after build(), so these lines close the old memory and disk
                    // caches. This happens before the new configuration exists.
                    configuration.apply {
                        memoryCache.close()
                        diskCache.close()
                    }
                }.build().run {
                    configuration = this
                }

        /**
         * 在activity中使用ImageLoader
         * @param activity FragmentActivity
         * @return ImageLoader
         */
        fun with(activity: FragmentActivity) =
                ImageLoader(ImageLoaderParams(activity.lifecycle))

        /**
         * 在Fragment中使用ImageLoader
         * @param fragment Fragment
         * @return ImageLoader
         */
        fun with(fragment: Fragment) =
                ImageLoader(ImageLoaderParams(fragment.lifecycle))

        /**
         * 使用视图所属的生命周期
         * @param view View
         * @return ImageLoader
         */
        fun with(view: View) =
                ImageLoader(ImageLoaderParams(view.viewLifecycleOwner.lifecycle))

        /**
         * 使用与生命周期无关的加载器，例如在非组件中(非Activity、Fragment)使用ImageLoader
         * @return ImageLoader
         */
        fun withNothing() =
                ImageLoader(ImageLoaderParams(null))
    }

    /**
     * Every source method goes through here and overwrites both cache strategies. A strategy
     * mapped to this source type wins, otherwise the global default is used. So an explicit
     * memoryCacheStrategy() or diskCacheStrategy() call only survives if it comes after the source
     * call.
     */
    private fun setImageSource(sourceType: SourceType, res: String) {
        params.sourceType = sourceType
        params.res = res

        //指定的缓存策略优先
        params.memoryCacheStrategy = configuration.memoryCacheStrategy[sourceType]
                ?: configuration.defaultMemoryCacheStrategy
        params.diskCacheStrategy = configuration.diskCacheStrategy[sourceType]
                ?: configuration.defaultDiskCacheStrategy
    }

    /**
     * 优先级
     * @param priority Int
     * @return ImageLoader
     */
    fun priority(priority: Int): ImageLoader = params.run {
        // Every builder method changes the shared params and returns this same loader, so the
        // calls can be chained in any order before into().
        this@ImageLoader.apply {
            params.priority = priority
        }
    }

    /**
     * 设置加载drawable资源图
     * @param resID Int
     * @return ImageLoader
     */
    fun resId(@DrawableRes resID: Int): ImageLoader =
            this@ImageLoader.apply {
                // The id is kept as its decimal string, for example 42 becomes "42".
                setImageSource(SourceType.RES, resID.toString())
            }

    /**
     * 设置加载raw原始资源里面的图片
     * @param rawId Int
     * @return ImageLoader
     */
    fun rawId(@RawRes rawId: Int): ImageLoader =
            this@ImageLoader.apply {
                setImageSource(SourceType.RAW, rawId.toString())
            }


    /**
     * 设置加载网络图片
     * @param url String
     * @return ImageLoader
     */
    fun network(url: String): ImageLoader =
            if (URLUtil.isNetworkUrl(url)) {
                this.apply {
                    setImageSource(SourceType.NETWORK, url)
                }
            } else {
                throw IllegalArgumentException("$url 不是合法的图片网络地址")
            }

    /**
     * 设置加载文件磁盘图片
     * @param filePath String
     * @return ImageLoader
     */
    fun localFile(filePath: String): ImageLoader =
            this@ImageLoader.apply {
                setImageSource(SourceType.FILE, filePath)
            }

    /**
     * 设置加载文件磁盘图片
     * @param file File
     * @return ImageLoader
     */
    @Throws(FileNotFoundException::class)
    fun localFile(file: File) =
            when {
                // The checks run in this order and the first failure throws. Only a missing file
                // gives FileNotFoundException; a directory or an unreadable file gives
                // IllegalArgumentException.
                !file.exists() -> throw FileNotFoundException(file.absolutePath)
                !file.isFile -> throw IllegalArgumentException("${file.absolutePath} is not file")
                !file.canRead() -> throw IllegalArgumentException("${file.absolutePath} can't read")
                else -> this@ImageLoader.apply { setImageSource(SourceType.FILE, file.absolutePath) }
            }

    /**
     * 设置加载assets目录下的图片
     * @param name String
     * @return ImageLoader
     */
    fun asset(name: String): ImageLoader =
            this@ImageLoader.apply {
                setImageSource(SourceType.ASSET, name)
            }

    /**
     * 使用内容提供者去获取指定的媒体文件
     * @param uri Uri
     * @return ImageLoader
     */
    fun contentResolver(uri: Uri): ImageLoader =
            this@ImageLoader.apply {
                setImageSource(SourceType.CONTENT, uri.toString())
            }

    /**
     * 根据字符串的前缀自动选择加载方式，其余情况按内容提供者的Uri加载
     */
    fun auto(str: String) = str.run {
        when {
            startsWith("res:///") -> resId(this.removePrefix("res:///").toInt())//资源id
            startsWith("asset:///") -> asset(this.removePrefix("asset:///"))//asset目录下的本地图片
            startsWith("file:///") -> localFile(this.removePrefix("file:///"))//文件磁盘的本地图片
            startsWith("raw:///") -> rawId(this.removePrefix("raw:///").toInt())//原始资源中的图片
            // Any string that matches no prefix and is not http or https is parsed as a Uri and
            // handed to the content resolver, including plain paths.
            URLUtil.isNetworkUrl(this) -> network(str)//网络图片
            else -> contentResolver(Uri.parse(str))//本地自定义目录的图片（多媒体目录，文件磁盘目录）
        }
    }

    /**
     * 内存缓存策略
     * @param cacheStrategy CacheStrategy
     * @return ImageLoader
     */
    fun memoryCacheStrategy(cacheStrategy: CacheStrategy): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    // This is overwritten by any later source call (resId, network, auto, etc.),
                    // so call it after choosing the source.
                    params.memoryCacheStrategy = cacheStrategy
                }
            }

    /**
     * 磁盘缓存策略
     * @param cacheStrategy CacheStrategy
     * @return ImageLoader
     */
    fun diskCacheStrategy(cacheStrategy: CacheStrategy): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    // Same ordering rule as memoryCacheStrategy: a later source call replaces this
                    // value.
                    params.diskCacheStrategy = cacheStrategy
                }
            }

    /**
     * 占位图颜色
     * @param color Int
     * @return ImageLoader
     */
    fun placeholderColor(@ColorInt color: Int): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    // Only a lambda is stored, so the drawable is built when the getter is called.
                    // A later placeholder call replaces the earlier one.
                    params.placeholderDrawableGetter = {
                        colorDrawable(color)
                    }
                }
            }

    /**
     * 占位图资源
     * @param resId Int
     * @return ImageLoader
     */
    fun placeholderResId(@DrawableRes resId: Int): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    params.placeholderDrawableGetter = {
                        bitmapDrawable(ContextHolder.get().resources, resId)
                    }
                }
            }

    /**
     * 占位图资源
     * @param drawable Drawable
     * @return ImageLoader
     */
    fun placeholderDrawable(drawable: Drawable): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    // The getter hands back the same Drawable instance every time it is called.
                    params.placeholderDrawableGetter = {
                        drawable
                    }
                }
            }

    /**
     * 加载错误图颜色
     * @param color Int
     * @return ImageLoader
     */
    fun errorColor(@ColorInt color: Int): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    // A later error call replaces the earlier one, as with the placeholder.
                    params.errorDrawableGetter = {
                        colorDrawable(color)
                    }
                }
            }

    /**
     * 加载错误图资源
     * @param resId Int
     * @return ImageLoader
     */
    fun errorResId(@DrawableRes resId: Int): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    params.errorDrawableGetter = {
                        bitmapDrawable(ContextHolder.get().resources, resId)
                    }
                }
            }

    /**
     * 加载错误图资源
     * @param drawable Drawable
     * @return ImageLoader
     */
    fun errorDrawable(drawable: Drawable): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    params.errorDrawableGetter = {
                        drawable
                    }
                }
            }

    /**
     * 设置大小，缩放模式默认使用NOT_MORE_THEN
     * @param width Int
     * @return ImageLoader
     */
    fun size(width: Int, height: Int, mode: ScaleMode = ScaleMode.NOT_MORE_THEN): ImageLoader =
            params.run {
                this@ImageLoader.apply {
                    params.width = width
                    params.height = height
                    // Width and height are also stored in params. A value above zero there stops
                    // intoImage and intoBackground from using the view's size.
                    params.addTransformation(
                            Transformation.ChangeSizeTransformation(width, height, mode)
                    )
                }
            }

    /**
     * 设置宽度
     * @param width Int
     * @return ImageLoader
     */
    fun width(width: Int): ImageLoader = this@ImageLoader.size(width, -1, ScaleMode.WIDTH)

    /**
     * 设置高度
     * @param height Int
     * @return ImageLoader
     */
    fun height(height: Int): ImageLoader = this@ImageLoader.size(-1, height, ScaleMode.HEIGHT)

    fun transformation(transformation: Transformation): ImageLoader =
            this@ImageLoader.apply {
                params.addTransformation(transformation)
            }

    /**
     * 等比例缩放
     * @param scale Float
     * @return ImageLoader
     */
    fun scale(scale: Float): ImageLoader =
            this@ImageLoader.transformation(Transformation.ScaleTransformation(scale))

    /**
     *  圆形裁剪
     * @param radius Float
     * @param centerX Float
     * @param centerY Float
     * @return ImageLoader
     */
    fun circle(radius: Float, centerX: Float, centerY: Float): ImageLoader =
            this@ImageLoader.transformation(Transformation.CircleTransformation(radius, centerX, centerY))

    /**
     * 居中圆形裁剪
     * @param radius Float
     * @return ImageLoader
     */
    fun centerCircle(radius: Float = Float.NaN): ImageLoader =
            this@ImageLoader.circle(radius, Float.NaN, Float.NaN)

    /**
     * 矩形裁剪
     * @param width Float
     * @param height Float
     * @param cropMode CropMode
     * @return ImageLoader
     */
    fun crop(width: Float, height: Float, cropMode: CropMode): ImageLoader =
            this@ImageLoader.transformation(
                    Transformation.CropTransformation(width, height, cropMode))

    /**
     * 居中裁剪
     * @param width Float
     * @param height Float
     * @return ImageLoader
     */
    fun cropCenter(width: Float, height: Float): ImageLoader =
            this@ImageLoader.crop(width, height, CropMode.CENTER)

    /**
     * 颜色边框
     * @param borderColor Int
     * @param borderWidth Float
     * @return ImageLoader
     */
    fun border(borderColor: Int, borderWidth: Float): ImageLoader =
            this@ImageLoader.transformation(
                    Transformation.BorderTransformation(borderColor, borderWidth)
            )

    /**
     * 颜色填充
     * @param color Int
     * @return ImageLoader
     */
    fun color(color: Int): ImageLoader =
            this@ImageLoader.transformation(
                    Transformation.ChangeColorTransformation(Int.MAX_VALUE, color))

    /**
     * 颜色替换
     * @param srcColor Int
     * @param targetColor Int
     * @return ImageLoader
     */
    fun color(srcColor: Int, targetColor: Int): ImageLoader =
            this@ImageLoader.transformation(
                    Transformation.ChangeColorTransformation(srcColor, targetColor))


    fun colorFilter(@ColorInt color: Int): ImageLoader =
        this@ImageLoader.transformation(
                Transformation.ColorFilterTransformation(color))

    /**
     * 图片旋转
     * @param degrees Float
     * @param px Float
     * @param py Float
     * @return ImageLoader
     */
    fun rotate(degrees: Float, px: Float, py: Float): ImageLoader =
            this@ImageLoader.transformation(
                    Transformation.RotateTransformation(degrees, px, py)
            )

    /**
     * 中心旋转
     * @param degrees Float
     * @return ImageLoader
     */
    fun rotateCenter(degrees: Float): ImageLoader =
            this@ImageLoader.rotate(degrees, Float.NaN, Float.NaN)

    /**
     * 圆角
     * @param radii Float
     * @return ImageLoader
     */
    fun round(radii: Float): ImageLoader =
            this@ImageLoader.transformation(Transformation.RoundTransformation(radii))

    /**
     * 图片模糊
     * @param scale Int 图片缩放比例
     * @param radius Float 模糊半径
     * @return ImageLoader
     */
    fun blur(scale: Int = 8, radius: Float): ImageLoader =
            this@ImageLoader.transformation(Transformation.BlurTransformation(scale, radius))

    /**
     * 请求加载，加载结果交给指定的Target
     * @param target Target
     */
    fun into(target: Target) {
        this@ImageLoader.params.run {
            this@ImageLoader.apply {
                // The target must be set before unmodifiable() freezes params and before the task
                // starts, since results are delivered to it.
                params.target = target
                unmodifiable() //保证参数不可被修改，以防发生错乱导致的一系列问题
                LoadPlaceholderOrErrorDrawableTask(params, true).execute() //加载占位图资源
            }
        }
    }

    fun into(builderBody: TargetBuilder.() -> Unit) {
        // The callbacks from the block are collected into a Target and sent to into(target), which
        // freezes params and starts loading.
        TargetBuilder()
                .apply(builderBody)
                .build()
                .run {
                    into(this)
                }
    }

    /**
     * 在协程中挂起等待图片加载完成，返回非占位图的结果
     *
     * 协程被取消时会同时取消图片加载
     *
     * @return ImageLoaderDrawableWrapper
     */
    suspend fun into(): ImageLoaderDrawableWrapper = suspendCancellableCoroutine { continuation ->
        into {
            onReady {
                // The placeholder also arrives through onReady. It is skipped so the coroutine
                // resumes with a real result rather than the temporary drawable.
                if (it.type != DrawableType.PLACEHOLDER)
                    continuation.resume(it) //占位图不应该作为返回值
            }
            onCancelled {
                // A cancel on the loader side makes the suspended caller get a
                // CancellationException.
                continuation.cancel()
            }
        }
        // This runs both for outside cancellation and after continuation.cancel() above. cancel()
        // posts onCancelled only when params.cancel() returns true.
        continuation.invokeOnCancellation {
            // 在协程被取消的时候把cancel信号送到整个加载链中
            this@ImageLoader.cancel()
        }
    }

    /**
     *  加载图片（替换ImageView的图片内容）
     * @param view ImageView
     */
    fun intoImage(view: ImageView) {
        //宽高未设置时使用视图的宽高
        if (params.width <= 0 && params.height <= 0) {
            // The view counts as unmeasured only when both sides are zero or less. If one side is
            // known, the current size is used at once.
            if (view.width <= 0 && view.height <= 0) {
                //视图尚未完成测量，等待布局后再取宽高
                view.post {
                    // If the view is still unmeasured when the posted block runs, zero sizes are
                    // passed on as they are.
                    params.width = view.width
                    params.height = view.height
                    into(ImageTarget(view))
                }
                // In this branch the load starts only inside the posted block.
                return@intoImage
            }

            params.width = view.width
            params.height = view.height
        }

        into(ImageTarget(view))
    }

    /**
     *   加载图片（替换View的背景）
     * @param view View
     */
    fun intoBackground(view: View) {
        //宽高未设置时使用视图的宽高
        if (params.width <= 0 && params.height <= 0) {
            // Same deferral as intoImage: the load waits for layout when both sides are zero or
            // less.
            if (view.width <= 0 && view.height <= 0) {
                //视图尚未完成测量，等待布局后再取宽高
                view.post {
                    params.width = view.width
                    params.height = view.height
                    into(BackgroundTarget(view))
                }
                // Here too the load starts only inside the posted block.
                return
            }

            params.width = view.width
            params.height = view.height
        }
        into(BackgroundTarget(view))
    }

    /**
     *     加载drawable资源图
     * @param tv TextView
     * @param direction Int
     */
    fun intoCompoundDrawable(tv: TextView, direction: Int) {
        into(CompoundDrawableTarget(tv, direction))
    }

    /**
     *  加载左侧drawable资源图
     * @param tv TextView
     */
    fun intoLeftCompoundDrawable(tv: TextView) {
        into(LeftCompoundDrawableTarget(tv))
    }

    /**
     * 加载右侧drawable资源图
     * @param tv TextView
     */
    fun intoRightCompoundDrawable(tv: TextView) {
        into(RightCompoundDrawableTarget(tv))
    }

    /**
     *  加载顶部drawable资源图
     * @param tv TextView
     */
    fun intoTopCompoundDrawable(tv: TextView) {
        into(TopCompoundDrawableTarget(tv))
    }

    /**
     *  加载底部drawable资源图
     * @param tv TextView
     */
    fun intoBottomCompoundDrawable(tv: TextView) {
        into(BottomCompoundDrawableTarget(tv))
    }

    /**
     * 加载drawable资源图
     * @param tv LabelView
     * @param direction Int
     */
    fun intoCompoundDrawable(tv: LabelView, direction: Int) {
        into(LabelCompoundDrawableTarget(tv, direction))
    }

    /**
     * 加载左侧drawable资源图
     * @param tv LabelView
     */
    fun intoLeftCompoundDrawable(tv: LabelView) {
        into(LabelLeftCompoundDrawableTarget(tv))
    }

    /**
     * 加载右侧drawable资源图
     * @param tv LabelView
     */
    fun intoRightCompoundDrawable(tv: LabelView) {
        into(LabelRightCompoundDrawableTarget(tv))
    }

    /**
     * 加载顶部drawable资源图
     * @param tv LabelView
     */
    fun intoTopCompoundDrawable(tv: LabelView) {
        into(LabelTopCompoundDrawableTarget(tv))
    }

    /**
     * 加载底部drawable资源图
     * @param tv LabelView
     */
    fun intoBottomCompoundDrawable(tv: LabelView) {
        into(LabelBottomCompoundDrawableTarget(tv))
    }

    fun cancel() {
        if (params.cancel()) {
            // The callback is posted to the main handler, so the target hears about the cancel on
            // that handler's thread whatever thread called cancel(). It is sent only when
            // params.cancel() returns true.
            configuration.mainHandler.post { params.target.onCancelled() }
        }
    }

}

/*
 * Base for face search: on construction it subscribes, on the main thread, to the match_many_log
 * table and keeps the latest rows in faceLibList, marking the library ready only when it holds at
 * least one row. search turns a cropped face into an embedding and compares it with each stored
 * embedding, keeping scores above the builder's threshold. Subclasses feed camera frames through
 * onBitmapFrame or onImageFrame and must not call search before faceLibReady is true, since
 * faceLibList stays uninitialized until the first query result arrives.
 */
package app.search

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.room.RoomSQLiteQuery
import app.db.AnalysisDao
import app.db.AnalysisDaoImpl
import app.db.DatabaseProvider
import app.db.MatchManyLog
import app.db.MatchManyLogLoader
import com.ai.face.faceSearch.utils.FaceSearchResult
import java.util.Collections
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.SearchProcessBuilder
import face.detection.FaceDetectorHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 人脸搜索类
 */

abstract class FaceSearchProcess(
    val searchProcessBuilder: SearchProcessBuilder
) {

    /**
     * 上下文
     */
    val appContext: Context = searchProcessBuilder.context.applicationContext

    /**
     * 人脸引擎
     */
    val faceEngine: FaceAISDKEngine = FaceAISDKEngine.getInstance(searchProcessBuilder.context)

    /**
     * 是否正在执行
     */
    @Volatile
    var isRunning: Boolean = false

    /**
     * 人脸特征过滤器
     */
    val thresholdFilter: FaceDetectorHelper = FaceDetectorHelper.getInstance(1, 0.2f)

    /**
     * 人脸库列表
     */
    lateinit var faceLibList: List<*>

    /**
     * 特征数组
     */
    var featureBuffer: FloatArray = FloatArray(192)

    /**
     * 人脸库准备完成。
     */
    var faceLibReady: Boolean = false

    /**
     *  人脸库数据访问对象
     */
    lateinit var faceDbDao: AnalysisDao


    /**
     * Tips sent: 0 before loading, 1 after every library update, then -1 when the library is
     * empty. The LiveData reruns the query whenever match_many_log changes, so these tips fire
     * again on each change while the owner is active.
     */
    init {
        //  初始化逻辑
        CoroutineScope(Dispatchers.Main).launch {

            //  1、初始提示，DB数据,还未载入
            searchProcessBuilder.callBack.onProcessTips(0)

            //  2、初始化数据库，查询人脸库记录
            faceDbDao = DatabaseProvider.getDatabaseManager(appContext).faceFeatureDao()
            // The cast assumes the DAO is the generated AnalysisDaoImpl, whose database is needed
            // to reach the invalidation tracker.
            val daoImpl = faceDbDao as AnalysisDaoImpl
            val query = RoomSQLiteQuery.acquire("select * from match_many_log ", 0)
            val matchLog = daoImpl.database.invalidationTracker
                .createLiveData(arrayOf("match_many_log"), false, MatchManyLogLoader(daoImpl, query))

            //  3、观察人脸库数据，随 LifecycleOwner 的生命周期自动解绑
            matchLog.observe(searchProcessBuilder.owner) { matchResultList ->
                //  4、回调结果
                this@FaceSearchProcess.faceLibList = (matchResultList as List<*>).toList()
                //  5、回调提示
                searchProcessBuilder.callBack.onProcessTips(1)
                //  6、人脸库是否0人
                if (this@FaceSearchProcess.faceLibList.isEmpty()) {
                    this@FaceSearchProcess.faceLibReady = false
                    searchProcessBuilder.callBack.onProcessTips(-1)
                } else {
                    this@FaceSearchProcess.faceLibReady = true
                }
            }
        }
    }

    /**
     * 在人脸库中搜索一张裁剪好的人脸，返回超过阈值的结果，按相似度从高到低
     */
    fun search(croppedFace: Bitmap): List<FaceSearchResult> {
        val embedding = faceEngine.croppedBitmap2Embedding(croppedFace)
        val results = ArrayList<FaceSearchResult>()
        // Rows with a null embedding are skipped, and an empty result means no stored face scored
        // strictly above the threshold.
        for (log in faceLibList) {
            val face = log as MatchManyLog
            val score = faceEngine.evaluateSimilarityByArray(face.embedding ?: continue, embedding)
            if (score > searchProcessBuilder.threshold) results.add(FaceSearchResult(face.faceID, score))
        }
        Collections.sort(results, FaceScoreComparator())
        return results
    }

    /**
     * 处理bitmap格式的 数据
     */
    abstract fun onBitmapFrame(currentWholeBitmap: Bitmap, desRgbBitmap: Bitmap?)

    /**
     * 处理图片格式数据
     *
     * @param currentYuvFrame 要处理的yuv图片格式数据
     * @param rotation  画面旋转
     */
    abstract fun onImageFrame(currentYuvFrame: ImageProxy, rotation: Int)

    /**
     * 停止人脸检测搜索
     */
    abstract fun stop()
}

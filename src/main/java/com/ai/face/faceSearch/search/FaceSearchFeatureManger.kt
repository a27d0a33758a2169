/*
 * Stores and reads face search records (face ID, float embedding, tag, group and update time) in
 * the match_many_log table through a single Room-backed manager. Construction first touches
 * DatabaseManger, then takes the AnalysisDao from DatabaseProvider. Single inserts and both
 * queries run synchronously on the caller's thread. They cast the DAO to AnalysisDaoImpl to reach
 * its database, insert adapter and raw queries. Batch upserts and deletes are launched on
 * Dispatchers.IO and return at once. Queries rebuild each embedding by reading its blob as a
 * big-endian float buffer.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import com.ai.face.core.db.DatabaseManger
import app.db.AnalysisDao
import app.db.AnalysisDaoImpl
import app.db.DatabaseProvider
import app.db.FloatArrayCodec
import app.db.MatchManyLog
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * add,delete,update face-search-id-feature data
 * 存入[特征数组 人脸ID 标签 分组 最近更新时间]
 */
class FaceSearchFeatureManger private constructor(context: Context) {

    /**
     * Reading the companion field runs DatabaseManger's companion init, which constructs
     * Migration1To2. Init blocks and property initializers run in declaration order, so this
     * happens before faceFeatureDao is built.
     */
    init {
        // Loads the database class before the database is opened
        DatabaseManger.INSTANCE
    }

    @JvmField
    val faceFeatureDao: AnalysisDao = DatabaseProvider.getDatabaseManager(context.applicationContext).faceFeatureDao()

    companion object {
        @Volatile
        @JvmField
        var instance: FaceSearchFeatureManger? = null

        // Singleton: one manager for the whole app
        @JvmStatic
        fun getInstance(context: Context): FaceSearchFeatureManger {
            // Double-checked locking; only the first call's context is used, and later contexts
            // are ignored.
            if (instance == null) {
                synchronized(FaceSearchFeatureManger::class.java) {
                    if (instance == null) {
                        instance = FaceSearchFeatureManger(context)
                    }
                }

            }
            return instance!!
        }
    }


    /**
     * insert face feature
     */
    fun insertFaceFeature(
        faceID:String,
        faceFeature: String,
        updateTime: Long,
        tag:String?,
        group:String?
    ) {
        // The feature string is decoded into floats before the transaction opens.
        val faceLog = MatchManyLog(
            faceID,
            FloatArrayCodec.decodeFloats(faceFeature),
            updateTime,tag,group)
        // The cast throws ClassCastException if the provider returns another AnalysisDao
        // implementation.
        val dao = faceFeatureDao as AnalysisDaoImpl
        dao.database.assertNotSuspendingTransaction()
        // The row commits only if insert returns normally. If it throws, endTransaction runs
        // without setTransactionSuccessful and the transaction rolls back.
        dao.database.beginTransaction()
        try {
            dao.matchManyInsert.insert(faceLog)
            dao.database.setTransactionSuccessful()
        } finally {
            dao.database.endTransaction()
        }

    }


    /**
     * Default run on IO Thread
     * 批量插入多个人脸特征
     */
     fun insertOrUpdateFaceFeatures(list :List<MatchManyLog>) {
        // Fire-and-forget: the call returns before the write happens, and any failure stays inside
        // the coroutine instead of reaching the caller.
        CoroutineScope(Dispatchers.IO).launch {
            faceFeatureDao.insertOrUpdateFeatures(list)
        }
     }

    /**
     * delete the specified face id feature data
     * 删除指定人脸ID的特征
     */
    fun deleteFaceFaceFeature(faceID: String) {
        // Also asynchronous, so a query made right after this call may still find the row.
        CoroutineScope(Dispatchers.IO).launch {
            faceFeatureDao.deleteByFaceId(faceID)
        }
    }


    /**
     * 清空所有的人脸特征
     * delete all face feature data
     */
    fun clearAllFaceFaceFeature() {
        // Asynchronous like the other writes; its order relative to earlier launched writes is not
        // guaranteed.
        CoroutineScope(Dispatchers.IO).launch {
            faceFeatureDao.deleteAll()
        }
    }

    fun queryFaceFeatureByID(faceID: String): MatchManyLog? {
        val dao = faceFeatureDao as AnalysisDaoImpl
        // A pooled query with one bind slot; release() in the finally block returns it to the
        // pool.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log WHERE faceID = ?", 1)
        if (faceID == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, faceID)
        }
        dao.database.assertNotSuspendingTransaction()
        var faceLog: MatchManyLog? = null
        val cursor: Cursor = DBUtil.query(dao.database, query, false, null)
        try {
            // Each lookup throws if the table lacks the column.
            val faceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID")
            val tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag")
            val groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group")
            val embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding")
            val updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime")
            // Only the first matching row is read; with no match, null is returned.
            if (cursor.moveToFirst()) {
                val id = if (cursor.isNull(faceIdIndex)) null else cursor.getString(faceIdIndex)
                val tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                val group = if (cursor.isNull(groupIndex)) null else cursor.getString(groupIndex)
                val blob = if (cursor.isNull(embeddingIndex)) null else cursor.getBlob(embeddingIndex)
                var embedding: FloatArray? = null
                if (blob != null) {
                    // The blob is read as big-endian floats, ByteBuffer's default order. The limit
                    // is the byte count / 4, so a 768-byte blob gives 192 floats.
                    val buffer = ByteBuffer.wrap(blob).asFloatBuffer()
                    embedding = FloatArray(buffer.limit())
                    buffer.get(embedding)
                }
                val updateTime = cursor.getLong(updateTimeIndex)
                faceLog = MatchManyLog(id, embedding, updateTime, tag, group)
            }
        } finally {
            // Closed in finally so the cursor and the pooled query are freed even when a column
            // lookup throws.
            cursor.close()
            query.release()
        }
        return faceLog
    }


    fun queryAllFaceFaceFeature(): MutableList<MatchManyLog> {
        val dao = faceFeatureDao as AnalysisDaoImpl
        val query = RoomSQLiteQuery.acquire("select * from match_many_log", 0)
        dao.database.assertNotSuspendingTransaction()
        val cursor: Cursor = DBUtil.query(dao.database, query, false, null)
        val list: ArrayList<MatchManyLog>
        try {
            val faceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID")
            val tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag")
            val groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group")
            val embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding")
            val updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime")
            // Presized from the row count; an empty table returns an empty list, never null.
            list = ArrayList(cursor.count)
            // The cursor starts before the first row, so moveToNext visits every row from the
            // first one on.
            while (cursor.moveToNext()) {
                val id = if (cursor.isNull(faceIdIndex)) null else cursor.getString(faceIdIndex)
                val tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                val group = if (cursor.isNull(groupIndex)) null else cursor.getString(groupIndex)
                val blob = if (cursor.isNull(embeddingIndex)) null else cursor.getBlob(embeddingIndex)
                val embedding: FloatArray?
                if (blob == null) {
                    embedding = null
                } else {
                    val buffer = ByteBuffer.wrap(blob).asFloatBuffer()
                    embedding = FloatArray(buffer.limit())
                    buffer.get(embedding)
                }
                val updateTime = cursor.getLong(updateTimeIndex)
                // Null columns become null fields, including a missing embedding.
                list.add(MatchManyLog(id, embedding, updateTime, tag, group))
            }
        } finally {
            cursor.close()
            query.release()
        }
        return list
    }

}

package com.evmedex.im.location

import androidx.room.ColumnInfo
import androidx.room.Entity

// entity 注解，表示将一个实体(entity)类与数据库中的一张表对应
@Entity(tableName = "LogTable", primaryKeys = ["workCode", "path"])
data class ImCacheLog(
    @ColumnInfo(name = "id") val id: Int? = null,
    @ColumnInfo(name = "url") val url: String,
    @ColumnInfo(name = "path") val path: String,
    @ColumnInfo(name = "workCode") val workCode: String
)

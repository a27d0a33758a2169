package com.fenlenor.util

import java.io.File
import kotlinx.coroutines.Job

/**
 * 存储任务的信息
 */
data class TaskInfo(
var url: String,
var file: File,
var state: State = State.IDLE,
var progress: Float = 0.0f,
var task: Job? = null,
var errorCount:Int=0,
val imageCompressInfo: ImageCompressInfo=ImageCompressInfo(),
val progressListener: (suspend (currProgress: Long, totalProgress: Long) -> Unit)?=null,
val stateListener: (suspend (state:State,result:ResultInfo) -> Unit)?=null
)

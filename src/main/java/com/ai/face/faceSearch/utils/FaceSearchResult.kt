package com.ai.face.faceSearch.utils

/**
 * 1:N 搜索结果：人脸库中的人脸ID及其相似度
 */
data class FaceSearchResult(val faceID: String?, val faceScore: Float)

package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

/**
 * 人脸搜索流程回调
 */
public abstract class SearchProcessCallBack {

    /**
     * 提示码：0 人脸库载入中，1 已载入，-1 人脸库为空，8 未检测到人脸，-9 人脸太小
     */
    public abstract void onProcessTips(int code);

    /**
     * 超过阈值的人脸库匹配结果，按相似度从高到低；没有匹配时为空列表
     */
    public void onFaceMatched(List<FaceSearchResult> result, Bitmap contextBitmap) {

    }
}

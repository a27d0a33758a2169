package com.ai.face.faceSearch.search;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

/**
 * 人脸搜索参数，通过Builder模式链式配置
 */
public class SearchProcessBuilder {
    public enum SearchType {
        N_SEARCH_1, //摄像头实时画面，搜索最大的人脸
        N_SEARCH_M  //一帧中的每张人脸分别搜索
    }

    private final Context context;
    private final LifecycleOwner owner; //人脸库数据随其生命周期观察
    private final float threshold; //搜索阈值
    private final long searchIntervalTime; //两次搜索的间隔（毫秒）
    private final SearchProcessCallBack callBack;
    private final boolean imageFlipped; //画面是否镜像
    private final SearchType searchType;
    private final int cameraType; //摄像头类型

    private SearchProcessBuilder(Builder builder) {
        this.context = builder.context;
        this.owner = builder.owner;
        this.threshold = builder.threshold;
        this.searchIntervalTime = builder.searchIntervalTime;
        this.callBack = builder.callBack;
        this.imageFlipped = builder.imageFlipped;
        this.searchType = builder.searchType;
        this.cameraType = builder.cameraType;
    }

    public Context getContext() {
        return context;
    }

    public LifecycleOwner getOwner() {
        return owner;
    }

    public float getThreshold() {
        return threshold;
    }

    public long getSearchIntervalTime() {
        return searchIntervalTime;
    }

    public SearchProcessCallBack getCallBack() {
        return callBack;
    }

    public boolean isImageFlipped() {
        return imageFlipped;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public int getCameraType() {
        return cameraType;
    }

    public static class Builder {
        private final Context context;
        private final LifecycleOwner owner;
        private float threshold = 0.88f;
        private long searchIntervalTime = 1000;
        private SearchProcessCallBack callBack;
        private boolean imageFlipped = false;
        private SearchType searchType = SearchType.N_SEARCH_1;
        private int cameraType = 1;

        public Builder(Context context, LifecycleOwner owner) {
            this.context = context;
            this.owner = owner;
        }

        public SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setSearchIntervalTime(long time) {
            this.searchIntervalTime = time;
            return this;
        }

        public Builder setProcessCallBack(SearchProcessCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public Builder setImageFlipped(boolean flipped) {
            this.imageFlipped = flipped;
            return this;
        }

        public Builder setSearchType(SearchType type) {
            this.searchType = type;
            return this;
        }

        public Builder setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }
    }
}

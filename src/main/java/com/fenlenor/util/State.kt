package com.fenlenor.util

/**
 * 下载状态
 */
enum class State{
    /**
     * Default state of a new TaskInfo.
     */
    IDLE,//空闲
    DOWNLOADING,//下载中状态
    PAUSED,//暂停下载
    ERROR,//下载失败
    FINISHED,//下载成功
}

/*
 * Extension operators over LiveData: a thread-aware setter, filter and take built on
 * MediatorLiveData, and a builder for CustomLiveData.
 */
package com.fenlenor.android.jetpack.liveData

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

/**
 * On the main thread the value is set at once; on other threads postValue defers it.
 */
fun <T> MutableLiveData<T>.safeSetValue(value: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        setValue(value)
    } else {
        postValue(value)
    }
}

/**
 * 过滤LiveData的数据
 */
fun <T> LiveData<T>.filter(predicate: (T) -> Boolean): LiveData<T> {
    return MediatorLiveData<T>().apply {
        addSource(this@filter) {
            if (predicate(it)) {
                value = it
            }
        }
    }
}

/**
 * 选取LiveData中的若干项数据
 *
 * @param count 选取数据的个数
 */
fun <T> LiveData<T>.take(count: Int): LiveData<T> {
    // With count 2, two values pass and then the source is removed; with count 0 the first value
    // is dropped and the source removed; a negative count forwards nothing.
    var takeCount = 0
    return MediatorLiveData<T>().apply {
        addSource(this@take) {
            if (takeCount < count) {
                value = it
                takeCount++
            }
            if (takeCount == count) {
                removeSource(this@take)
            }
        }
    }
}

/**
 * 与CustomLiveData一起使用
 */
fun <T> liveData(builder: LiveDataBuilder<T>.() -> Unit): LiveData<T> {
    return CustomLiveData<T>().apply(builder)
}

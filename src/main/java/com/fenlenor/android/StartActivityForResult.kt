/*
 * Launches an activity-result contract through an ActivityResultRegistry and delivers the outcome
 * as a StartActivityResult, either to a callback (returning a Disposable) or as a suspend return
 * value. The ComponentActivity and Fragment variants resolve a registry and hand off to the
 * registry variants. The Intent variants use the StartActivityForResult contract and then turn the
 * raw ActivityResult into an Intent result. Each launch registers under a fresh key and
 * unregisters once the result arrives. The callback path also unregisters on the lifecycle owner's
 * ON_DESTROY, and the coroutine path unregisters on cancellation.
 */
package com.fenlenor.android

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A process-wide counter shared by both launch paths; getAndIncrement hands out 0, 1, 2, and so
 * on, so no two registrations get the same number, even across threads.
 */
private val mIndex = AtomicInteger(0) // 索引（进程级别）

private fun getKey(): String {
    // For example, the first call yields "__startActivityResult_key_0" and the next yields
    // "__startActivityResult_key_1", so every call registers under its own key.
    return "__startActivityResult_key_" + (mIndex.getAndIncrement())
}

@MainThread
private fun <I, O> _startActivityResult(
    registry: ActivityResultRegistry,
    lifecycleOwner: LifecycleOwner? = null,
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: Callback<StartActivityResult<O>>
): Disposable {
    // This is lateinit because both the dispose action and the result callback refer to the
    // launcher before register returns it; neither runs before the assignment below.
    lateinit var launcher: ActivityResultLauncher<I>
    val disposable = Disposable.fromAction { launcher.unregister() }
    val observer = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            @Suppress("NON_EXHAUSTIVE_WHEN")
            when (event) {
                // On destroy, the disposable is disposed so a pending registration does not
                // outlive its owner, and the observer removes itself so it gets no further events.
                Lifecycle.Event.ON_DESTROY -> {
                    disposable.dispose()
                    lifecycleOwner?.lifecycle?.removeObserver(this)
                }
                else -> {}
            }
        }
    }
    // The disposable is disposed before the caller's callback runs; a null contract output is
    // reported as failure rather than success with a null value.
    val onCallback: ActivityResultCallback<O> = ActivityResultCallback { result: O? ->
        disposable.dispose()
        if (result == null) {
            callback.invoke(StartActivityResult.failure())
        } else {
            callback.invoke(StartActivityResult.success(result))
        }
    }
    // Registration must come first, because launch is called on the launcher that register
    // returns.
    launcher = registry.register(getKey(), contract, onCallback) // 注册
    launcher.launch(input) // 打开 Activity
    // With a null owner, no observer is added, so only the result callback or the returned
    // disposable ends the registration.
    lifecycleOwner?.lifecycle?.addObserver(observer)
    return disposable
}

/**
 * 启动 [android.app.Activity] 结果
 */
fun <I, O> ActivityResultRegistry.startActivityResult(
    lifecycleOwner: LifecycleOwner,
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: Callback<StartActivityResult<O>>
): Disposable {
    return _startActivityResult(this, lifecycleOwner, contract, input, callback)
}

/**
 * 启动 [android.app.Activity] 结果
 */
fun <I, O> ActivityResultRegistry.startActivityResult(
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: Callback<StartActivityResult<O>>
): Disposable {
    return _startActivityResult(this, null, contract, input, callback)
}

/**
 * 启动 [android.app.Activity] 结果
 */
@MainThread
fun <I, O> ComponentActivity.startActivityResult(
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: Callback<StartActivityResult<O>>
): Disposable {
    return activityResultRegistry.startActivityResult(this, contract, input, callback)
}

/**
 * 获取 [ActivityResultRegistry]
 */
fun Fragment.getActivityResultRegistry(): ActivityResultRegistry {
    // Uses the host's registry when the host owns one; otherwise it falls back to the activity's,
    // and requireActivity throws if the fragment is not attached.
    return if (host is ActivityResultRegistryOwner) (host as ActivityResultRegistryOwner).activityResultRegistry else requireActivity().activityResultRegistry
}

/**
 * 启动 [android.app.Activity] 结果
 */
fun <I, O> Fragment.startActivityResult(
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: Callback<StartActivityResult<O>>
): Disposable {
    // The fragment itself is passed as the lifecycle owner, so the registration is dropped when
    // the fragment is destroyed.
    return getActivityResultRegistry()
        .startActivityResult(this, contract, input, callback)
}

/**
 * 启动 [android.app.Activity] 获取结果
 */
@MainThread
suspend fun <I, O> ActivityResultRegistry.startActivityResult(
    contract: ActivityResultContract<I, O>,
    input: I
): StartActivityResult<O> {
    // Suspends until the contract delivers a result, then resumes once with success or failure, as
    // the callback path does.
    return suspendCancellableCoroutine { c ->
        lateinit var launcher: ActivityResultLauncher<I>
        // This is lateinit so the result lambda can unregister the launcher that this same
        // register call returns.
        launcher = register(getKey(), contract) { result: O? ->
            launcher.unregister() // 反注册
            if (result == null) {
                c.resume(StartActivityResult.failure())
            } else {
                c.resume(StartActivityResult.success(result))
            }
        }
        launcher.launch(input)
        // If the coroutine is cancelled before a result arrives, the launcher is unregistered.
        c.invokeOnCancellation { launcher.unregister() } // 反注册
    }
}

/**
 * 启动 [android.app.Activity] 获取结果
 */
@MainThread
suspend fun <I, O> ComponentActivity.startActivityResult(
    contract: ActivityResultContract<I, O>,
    input: I
): StartActivityResult<O> {
    return activityResultRegistry.startActivityResult(contract, input)
}

/**
 * 启动 [android.app.Activity] 获取结果
 */
@MainThread
suspend fun <I, O> Fragment.startActivityResult(
    contract: ActivityResultContract<I, O>,
    input: I
): StartActivityResult<O> {
    return getActivityResultRegistry().startActivityResult(contract, input)
}

//------------------------------------------------------------------------------------------------------

private fun StartActivityResult<ActivityResult>.toStartActivityResult(): StartActivityResult<Intent> {
    // RESULT_OK with a non-null data Intent becomes success(data); RESULT_CANCELED, or RESULT_OK
    // with null data, becomes failure; an outer failure stays a failure through map.
    return map { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            StartActivityResult.success(result.data!!)
        } else {
            StartActivityResult.failure()
        }
    }
}

/**
 * 启动 [android.app.Activity] 结果
 */
fun ActivityResultRegistry.startActivityResult(
    lifecycleOwner: LifecycleOwner,
    intent: Intent,
    callback: Callback<StartActivityResult<Intent>>
): Disposable {
    // Wraps the caller's callback so each ActivityResult is converted to an Intent result before
    // delivery.
    return startActivityResult(
        lifecycleOwner,
        ActivityResultContracts.StartActivityForResult(),
        input = intent,
        object : Callback<StartActivityResult<ActivityResult>> {
            override fun invoke(result: StartActivityResult<ActivityResult>) {
                callback.invoke(result.toStartActivityResult())
            }
        }
    )
}

/**
 * 启动 [android.app.Activity] 结果
 */
fun ActivityResultRegistry.startActivityResult(
    intent: Intent,
    callback: Callback<StartActivityResult<Intent>>
): Disposable {
    return startActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        input = intent,
        object : Callback<StartActivityResult<ActivityResult>> {
            override fun invoke(result: StartActivityResult<ActivityResult>) {
                callback.invoke(result.toStartActivityResult())
            }
        }
    )
}

/**
 * 启动 [android.app.Activity] 结果
 */
@MainThread
fun ComponentActivity.startActivityResult(
    intent: Intent,
    callback: Callback<StartActivityResult<Intent>>
): Disposable {
    // The activity serves as the lifecycle owner, so its destruction unregisters a pending launch.
    return activityResultRegistry.startActivityResult(this, intent, callback)
}

/**
 * 启动 [android.app.Activity] 结果
 */
fun Fragment.startActivityResult(
    intent: Intent,
    callback: Callback<StartActivityResult<Intent>>
): Disposable {
    return getActivityResultRegistry()
        .startActivityResult(this, intent, callback)
}

/**
 * 启动 [android.app.Activity] 获取结果
 */
@MainThread
suspend fun ActivityResultRegistry.startActivityResult(intent: Intent): StartActivityResult<Intent> {
    val contract = ActivityResultContracts.StartActivityForResult()
    // Applies the same ActivityResult-to-Intent conversion as the callback variants, after the
    // suspend call returns.
    return startActivityResult(contract, intent).toStartActivityResult()
}

/**
 * 启动 [android.app.Activity] 获取结果
 */
@MainThread
suspend fun ComponentActivity.startActivityResult(intent: Intent): StartActivityResult<Intent> {
    return activityResultRegistry.startActivityResult(intent)
}

/**
 * 启动 [android.app.Activity] 获取结果
 */
@MainThread
suspend fun Fragment.startActivityResult(intent: Intent): StartActivityResult<Intent> {
    return getActivityResultRegistry().startActivityResult(intent)
}

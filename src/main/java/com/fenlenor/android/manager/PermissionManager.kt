/*
 * Checks and requests Android runtime permissions for the app, counting a permission as held only
 * when both the runtime grant and any matching app-op allow it. Every request path funnels into
 * the private registry-based requestPermissions, which first splits the input into already
 * granted, blocked and still askable permissions, and only launches the system dialog for the
 * askable ones. The set of permissions already sent to the dialog is shared state that lets later
 * calls recognise permanently denied ones. Callback overloads return a Disposable, coroutine
 * overloads wrap them, and the "All" variants collapse the per-permission result into one Boolean.
 */
package com.fenlenor.android.manager

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.AppOpsManagerCompat
import androidx.fragment.app.Fragment
import com.fenlenor.android.Callback
import com.fenlenor.android.Disposable
import com.fenlenor.android.StartActivityResult
import com.fenlenor.android.getActivityResultRegistry
import com.fenlenor.android.popup.MyToast
import com.fenlenor.android.startActivityResult
import com.fenlenor.extensions.withTopActivitySync
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Shell
import com.fenlenor.util.Utils
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PermissionManager {
    /**
     * Grows for the life of the process and is never cleared or persisted, so after a restart no
     * permission counts as asked before.
     */
    private val requestedPermissions = mutableSetOf<String>()

    /**
     * The shell command runs once, on first access; a non-zero exit caches an empty array for the
     * rest of the process. A line such as "  permission:android.permission.CAMERA" becomes
     * "android.permission.CAMERA".
     */
    val dangerousPermissions: Array<String> by lazy {
        val result = Shell.exec(arrayOf("pm list permissions -d -g"), isNeedResult = true)
        if (result.code == 0) {
            result.successMsg.split(System.lineSeparator())
                .map { it.trim() }
                .filter { it.startsWith("permission:") }
                .map { it.removePrefix("permission:") }
                .sorted()
                .toTypedArray()
        } else emptyArray<String>()
    }

    private fun checkPermission(permission: String): Boolean {
        val context: Context = ContextHolder.get()
        // Runtime grant is checked first; without it the app-op is never consulted.
        val superCheck = context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        if (superCheck) {
            val op = AppOpsManagerCompat.permissionToOp(permission)
            // A permission with no app-op is decided by the grant alone; otherwise only
            // MODE_ALLOWED counts, so an ignored or errored op yields false.
            return if (op.isNullOrEmpty()) true
            else AppOpsManagerCompat.noteProxyOpNoThrow(context, op, context.packageName) == AppOpsManagerCompat.MODE_ALLOWED
        }
        return false
    }

    fun hasPermissions(vararg permissions: String): Map<String, Boolean> {
        // associateWith keeps input order and collapses duplicate names into one key.
        return if (permissions.isEmpty()) emptyMap()
        else permissions.associateWith(::checkPermission)
    }

    fun hasAllPermissions(vararg permissions: String): Boolean {
        return hasPermissions(*permissions).let { map ->
            if (map.isEmpty()) true
            else map.all { it.value }
        }
    }

    private fun requestPermissions(
        activityResultRegistry: ActivityResultRegistry,
        activity: Activity,
        msg: CharSequence?,
        permissions: Array<out String>,
        callback: Callback<List<Pair<String, Boolean>>>,
    ): Disposable {
        val notGranted = hasPermissions(*permissions).filterNot { it.value }.keys.toTypedArray()
        // When everything is granted, the callback runs before this method returns and nothing is
        // launched.
        if (notGranted.isEmpty()) {
            callback(permissions.map { it to true })
            return Disposable.disposed
        }

        val granted = permissions.filter { it !in notGranted }.toTypedArray()
        // Example: for [A, B, C] with A granted, B asked before with no rationale, and C never
        // asked, granted is [A], alwaysDenied is [B] and toBeRequested is [C].
        val alwaysDenied = getAlwaysDeniedPermissions(activity, *notGranted)
        val toBeRequested = notGranted.filterNot { it in alwaysDenied }.toTypedArray()
        if (toBeRequested.isEmpty()) {
            // Here the result lists granted permissions first, then denied ones, so its order can
            // differ from the input.
            callback(
                granted.map { it to true } + notGranted.map { it to false }
            )
            return Disposable.disposed
        }

        // The popup is held weakly; if it was collected or never created, the result handler
        // simply skips dismissing it.
        var weakRefOfPopup: WeakReference<MyToast>? = null
        msg?.takeIf { it.isNotBlank() }?.run {
            Utils.runOnUiThread {
                withTopActivitySync {
                    val popup = MyToast(it)
                    weakRefOfPopup = WeakReference(popup)
                    popup.show().setText(this)
                }
            }
        }

        // Recorded before launching, so later calls can classify a refused permission as always
        // denied.
        requestedPermissions.addAll(toBeRequested)
        return activityResultRegistry.startActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            toBeRequested,
            object : Callback<StartActivityResult<Map<String, Boolean>>> {
                override fun invoke(result: StartActivityResult<Map<String, Boolean>>) {
                    weakRefOfPopup?.get()?.onDestroy()
                    // The launcher's own map is ignored; every original permission is re-checked,
                    // app-ops included, and reported in input order.
                    callback(hasPermissions(*permissions).toList())
                }
            }
        )
    }

    fun requestPermissions(
        activity: ComponentActivity,
        msg: CharSequence,
        vararg permissions: String,
        callback: Callback<List<Pair<String, Boolean>>>,
    ): Disposable {
        return requestPermissions(
            activity.activityResultRegistry,
            activity,
            msg,
            permissions,
            callback,
        )
    }

    fun requestPermissions(
        fragment: Fragment,
        msg: CharSequence,
        vararg permissions: String,
        callback: Callback<List<Pair<String, Boolean>>>,
    ): Disposable {
        // requireActivity throws if the fragment is not attached to an activity.
        return requestPermissions(
            fragment.getActivityResultRegistry(),
            fragment.requireActivity(),
            msg,
            permissions,
            callback,
        )
    }

    private suspend fun coRequestPermissions(
        requestBody: (callback: Callback<List<Pair<String, Boolean>>>) -> Disposable
    ): List<Pair<String, Boolean>> {
        // A synchronous callback resumes the continuation inside this block, which is allowed;
        // cancelling the coroutine disposes the pending request.
        return suspendCancellableCoroutine {
            val disposable = requestBody(
                object : Callback<List<Pair<String, Boolean>>> {
                    override fun invoke(result: List<Pair<String, Boolean>>) {
                        it.resume(result)
                    }
                }
            )

            it.invokeOnCancellation {
                disposable.dispose()
            }
        }
    }

    suspend fun coRequestPermissions(
        activity: ComponentActivity,
        msg: CharSequence,
        vararg permissions: String,
    ): List<Pair<String, Boolean>> {
        return coRequestPermissions {
            requestPermissions(activity, msg, *permissions, callback = it)
        }
    }

    suspend fun coRequestPermissions(
        fragment: Fragment,
        msg: CharSequence,
        vararg permissions: String,
    ): List<Pair<String, Boolean>> {
        return coRequestPermissions {
            requestPermissions(fragment, msg, *permissions, callback = it)
        }
    }

    fun requestAllPermissions(
        activity: ComponentActivity,
        msg: CharSequence,
        vararg permissions: String,
        callback: Callback<Boolean>,
    ): Disposable {
        return requestPermissions(
            activity,
            msg,
            *permissions,
            callback = object : Callback<List<Pair<String, Boolean>>> {
                override fun invoke(result: List<Pair<String, Boolean>>) {
                    // An empty result, from passing no permissions, gives true.
                    callback(result.all { it.second })
                }
            }
        )
    }

    fun requestAllPermissions(
        fragment: Fragment,
        msg: CharSequence,
        vararg permissions: String,
        callback: Callback<Boolean>,
    ): Disposable {
        return requestPermissions(
            fragment,
            msg,
            *permissions,
            callback = object : Callback<List<Pair<String, Boolean>>> {
                override fun invoke(result: List<Pair<String, Boolean>>) {
                    callback(result.all { it.second })
                }
            }
        )
    }

    suspend fun coRequestAllPermissions(
        activity: ComponentActivity,
        msg: CharSequence,
        vararg permissions: String,
    ): Boolean {
        // Empty input also gives true here, because all on an empty list is true.
        return coRequestPermissions(activity, msg, *permissions).all { it.second }
    }

    suspend fun coRequestAllPermissions(
        fragment: Fragment,
        msg: CharSequence,
        vararg permissions: String,
    ): Boolean {
        return coRequestPermissions(fragment, msg, *permissions).all { it.second }
    }

    // Not granted, asked for before, and no rationale to show: the system will no longer prompt.
    fun getAlwaysDeniedPermissions(
        activity: Activity,
        vararg permissions: String
    ): Array<String> {
        // Only names recorded in requestedPermissions by this process can appear, so a permission
        // the user blocked earlier is not listed until it has been requested again.
        return hasPermissions(*permissions).filterNot { it.value }
            .keys
            .filter(requestedPermissions::contains)
            .filterNot(activity::shouldShowRequestPermissionRationale)
            .toTypedArray()
    }
}

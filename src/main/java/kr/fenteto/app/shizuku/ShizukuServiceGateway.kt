/*
 * Tracks whether Shizuku is reachable and has granted permission, publishes that as a state flow,
 * and lazily binds a shell user service through Shizuku to read meminfo and kill packages. Each
 * status query and listener callback recomputes the status from Shizuku, and any result other than
 * CONNECTED drops the cached service binder. Service calls run on IO and binding runs on Main
 * under a mutex. A failed call clears the binder so the next call binds again. The flow follows
 * Shizuku events only after registerListeners has been called.
 */
package kr.fenteto.app.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.fenteto.app.BuildConfig
import kr.fenteto.core.android.ShizukuGateway
import kr.fenteto.core.android.ShizukuStatus
import rikka.shizuku.Shizuku

class ShizukuServiceGateway(
    private val appContext: Context,
) : ShizukuGateway {
    /**
     * Evaluated at construction so the flow holds a real status before any listener is registered.
     */
    private val _statusFlow = MutableStateFlow(evaluateStatus())
    val statusFlow: StateFlow<ShizukuStatus> = _statusFlow.asStateFlow()

    /**
     * Written from listener and connection callbacks and from IO coroutines, and read outside the
     * mutex on the fast path.
     */
    @Volatile
    private var boundService: IShizukuShellService? = null
    /**
     * Makes concurrent callers wait for one bind instead of each starting their own.
     */
    private val bindMutex = Mutex()

    private val userServiceArgs by lazy {
        Shizuku.UserServiceArgs(
            ComponentName(appContext.packageName, ShizukuShellUserService::class.java.name),
        )
            .daemon(false)
            .processNameSuffix("shizuku_shell")
            .debuggable(BuildConfig.DEBUG)
            .version(3)
    }

    /**
     * The sticky variant also delivers a binder that was already received before registration.
     */
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener { refreshStatus() }
    private val binderDeadListener =
        Shizuku.OnBinderDeadListener {
            // A dead Shizuku binder makes the cached service unusable, so it is dropped before the
            // status is recomputed.
            boundService = null
            refreshStatus()
        }
    private val permissionResultListener =
        Shizuku.OnRequestPermissionResultListener { requestCode, _ ->
            if (requestCode == SHIZUKU_PERMISSION_REQUEST_CODE) {
                refreshStatus()
            }
        }

    fun registerListeners() {
        // All three calls share one runCatching, so if one throws, the ones after it are skipped,
        // but the status is still refreshed.
        runCatching {
            Shizuku.addBinderReceivedListenerSticky(binderReceivedListener)
            Shizuku.addBinderDeadListener(binderDeadListener)
            Shizuku.addRequestPermissionResultListener(permissionResultListener)
        }
        refreshStatus()
    }

    fun unregisterListeners() {
        runCatching {
            Shizuku.removeBinderReceivedListener(binderReceivedListener)
            Shizuku.removeBinderDeadListener(binderDeadListener)
            Shizuku.removeRequestPermissionResultListener(permissionResultListener)
        }
    }

    /**
     * For example, if Shizuku is running but permission was revoked, this yields
     * PERMISSION_REQUIRED, clears the cached service and publishes the new status.
     */
    fun refreshStatus(): ShizukuStatus {
        val next = evaluateStatus()
        if (next != ShizukuStatus.CONNECTED) {
            boundService = null
        }
        _statusFlow.value = next
        return next
    }

    override fun currentStatus(): ShizukuStatus = refreshStatus()

    fun requestPermissionFromUserButton() {
        val status = refreshStatus()
        if (status != ShizukuStatus.PERMISSION_REQUIRED) return
        runCatching {
            // Pre-v11 servers are never asked, and evaluateStatus reports them as
            // PERMISSION_REQUIRED.
            if (!Shizuku.isPreV11()) {
                Shizuku.requestPermission(SHIZUKU_PERMISSION_REQUEST_CODE)
            }
        }
    }

    override suspend fun readDumpsysMeminfo(): String? = withContext(Dispatchers.IO) {
        val service = ensureBoundService() ?: return@withContext null
        // A remote failure clears the cache and returns null instead of throwing.
        runCatching { service.readDumpsysMeminfo() }
            .onFailure {
                boundService = null
                refreshStatus()
            }
            .getOrNull()
    }

    override suspend fun executeKillCommand(
        packageName: String,
        forceStop: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        val service = ensureBoundService() ?: return@withContext false
        // Failures map to -1, so only a real zero exit code reports success.
        val exitCode = runCatching { service.runKillCommand(packageName, forceStop) }
            .onFailure {
                boundService = null
                refreshStatus()
            }
            .getOrDefault(-1)
        exitCode == 0
    }

    private suspend fun ensureBoundService(): IShizukuShellService? {
        if (currentStatus() != ShizukuStatus.CONNECTED) return null
        // Fast path without the lock: reuse the cached service while its binder is alive.
        boundService?.takeIf { it.asBinder().isBinderAlive }?.let { return it }

        bindMutex.withLock {
            // Another caller may have bound the service while this one waited for the lock.
            boundService?.takeIf { it.asBinder().isBinderAlive }?.let { return it }
            // The status may have changed while this caller waited for the lock.
            if (currentStatus() != ShizukuStatus.CONNECTED) return null

            // Completed at most once, by whichever connection callback fires first.
            val connectedDeferred = CompletableDeferred<IShizukuShellService?>()
            val connection =
                object : ServiceConnection {
                    override fun onServiceConnected(
                        name: ComponentName?,
                        binder: IBinder?,
                    ) {
                        val stub = binder?.let { IShizukuShellService.Stub.asInterface(it) }
                        boundService = stub
                        if (!connectedDeferred.isCompleted) {
                            connectedDeferred.complete(stub)
                        }
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        boundService = null
                        refreshStatus()
                        if (!connectedDeferred.isCompleted) {
                            connectedDeferred.complete(null)
                        }
                    }
                }

            // Success here only means the bind call did not throw, not that the service connected.
            val bindLaunched = withContext(Dispatchers.Main) {
                runCatching {
                    Shizuku.bindUserService(userServiceArgs, connection)
                }.isSuccess
            }
            if (!bindLaunched) return null

            // Waits at most 5000 ms while holding the lock and returns null on timeout.
            return withTimeoutOrNull(5000L) { connectedDeferred.await() }
        }
    }

    private fun evaluateStatus(): ShizukuStatus {
        val binderAlive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        if (binderAlive) {
            // If the version check throws, this defaults to true and the result is
            // PERMISSION_REQUIRED.
            val preV11 = runCatching { Shizuku.isPreV11() }.getOrDefault(true)
            if (preV11) return ShizukuStatus.PERMISSION_REQUIRED

            val granted =
                runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
                    .getOrDefault(false)

            return if (granted) ShizukuStatus.CONNECTED else ShizukuStatus.PERMISSION_REQUIRED
        }

        // A dead binder means NOT_RUNNING if the Shizuku app is installed, and NOT_INSTALLED
        // otherwise.
        val installed = isShizukuAppInstalled()
        return if (installed) ShizukuStatus.NOT_RUNNING else ShizukuStatus.NOT_INSTALLED
    }

    private fun isShizukuAppInstalled(): Boolean {
        return runCatching {
            // getPackageInfo throws when the package is absent, so a failure means not installed.
            appContext.packageManager.getPackageInfo(SHIZUKU_PACKAGE_NAME, 0)
        }.isSuccess
    }

    companion object {
        const val SHIZUKU_PACKAGE_NAME = "moe.shizuku.privileged.api"
        /**
         * Matched in permissionResultListener, so results of other permission requests are
         * ignored.
         */
        const val SHIZUKU_PERMISSION_REQUEST_CODE = 2201
    }
}

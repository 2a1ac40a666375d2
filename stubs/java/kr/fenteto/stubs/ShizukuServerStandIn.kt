/*
 * Stand-in for the Shizuku server, which runs as a privileged process on a device and cannot run
 * here. start() hands it to the real Shizuku API as the server's binder; it answers the calls the
 * API and the app make: attachApplication (uid 2000, API version 13, whether permission is
 * granted), checkSelfPermission, requestPermission (grants) and addUserService, which creates the
 * requested user service in this process. stop() reads as the server dying.
 */
package kr.fenteto.stubs

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServerStandIn private constructor(
    @Volatile private var permissionGranted: Boolean,
) : IShizukuService.Stub() {
    private val deathRecipients = mutableListOf<IBinder.DeathRecipient>()
    private var application: IShizukuApplication? = null

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        deathRecipients += recipient
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = deathRecipients.remove(recipient)

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(
            Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, VERSION)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, 0)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, permissionGranted)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
            },
        )
    }

    /**
     * Here the grant is immediate with no prompt, whereas the real Shizuku server asks the user
     * before granting.
     */
    override fun requestPermission(requestCode: Int) {
        permissionGranted = true
        application?.dispatchRequestPermissionResult(
            requestCode,
            Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true) },
        )
    }

    override fun checkSelfPermission(): Boolean = permissionGranted

    @Suppress("DEPRECATION")
    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)
            ?: throw IllegalArgumentException("no user service component")
        val serviceClass = Class.forName(component.className)
        val service = runCatching { serviceClass.getConstructor(Context::class.java).newInstance(context) }
            .getOrElse { serviceClass.getConstructor().newInstance() } as IBinder
        conn.connected(service)
        return 0
    }

    override fun getVersion(): Int = VERSION
    override fun getUid(): Int = SHELL_UID
    /**
     * Answers 0, which is PackageManager.PERMISSION_GRANTED, for any permission, where the real
     * server checks it for its own uid.
     */
    override fun checkPermission(permission: String?): Int = 0
    override fun getSELinuxContext(): String = "u:r:shell:s0"
    /**
     * Always returns the default value here, unlike the real server, which reads the device's
     * system property.
     */
    override fun getSystemProperty(name: String?, defaultValue: String?): String? = defaultValue
    override fun shouldShowRequestPermissionRationale(): Boolean = false
    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?): Int = 0
    override fun isHidden(uid: Int): Boolean = false
    override fun getFlagsForUid(uid: Int, mask: Int): Int = 0
    override fun exit() = stop()
    /**
     * Throws here, whereas the real server starts the command as a remote process.
     */
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException("newProcess is not served by the stand-in")
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = Unit
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit

    companion object {
        private const val VERSION = 13
        private const val SHELL_UID = 2000
        private lateinit var context: Context
        private var running: ShizukuServerStandIn? = null

        /** Hands a new server to the Shizuku API of the app in this process. */
        fun start(appContext: Context, permissionGranted: Boolean): ShizukuServerStandIn {
            stop()
            context = appContext
            return ShizukuServerStandIn(permissionGranted).also {
                running = it
                Shizuku.onBinderReceived(it, appContext.packageName)
            }
        }

        /** The server dies: every death recipient hears of it. */
        fun stop() {
            val server = running ?: return
            running = null
            server.deathRecipients.toList().forEach { it.binderDied() }
            server.deathRecipients.clear()
        }
    }
}

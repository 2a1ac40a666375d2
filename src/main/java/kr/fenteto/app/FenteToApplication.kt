/*
 * Builds the app's single FenteToRepository when the process starts, wiring in the Room database,
 * the settings store, the Android memory, package and system-action helpers, the Shizuku gateway
 * and the notification helper. It then reads a settings snapshot on a background coroutine and
 * schedules the periodic background check from the stored period.
 */
package kr.fenteto.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kr.fenteto.app.data.FenteToRepository
import kr.fenteto.app.data.db.FenteToDatabase
import kr.fenteto.app.data.prefs.AppSettingsRepository
import kr.fenteto.app.shizuku.ShizukuServiceGateway
import kr.fenteto.app.system.AndroidMemoryReader
import kr.fenteto.app.system.AndroidPackageInspector
import kr.fenteto.app.system.AndroidSystemActions
import kr.fenteto.app.system.MemoryNotificationHelper

open class FenteToApplication : Application() {
    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException; other classes can read it but not replace it.
     */
    lateinit var repository: FenteToRepository
        private set
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        val db = FenteToDatabase.getInstance(this)
        val settingsRepo = AppSettingsRepository(this)
        repository = FenteToRepository(
            appContext = this,
            dao = db.dao(),
            settingsRepository = settingsRepo,
            memoryReader = AndroidMemoryReader(this),
            packageInspector = AndroidPackageInspector(this),
            systemActions = AndroidSystemActions(this),
            shizukuGateway = ShizukuServiceGateway(this).also { it.registerListeners() },
            notificationHelper = MemoryNotificationHelper(this).also { it.ensureChannel() }
        )
        // The repository is assigned before this launch, so the coroutine always sees it, and the
        // settings read runs off the main thread.
        appScope.launch {
            val settings = settingsRepo.getSnapshot()
            repository.schedulePeriodicBackgroundCheck(settings.backgroundPeriodMinutes)
        }
    }
}

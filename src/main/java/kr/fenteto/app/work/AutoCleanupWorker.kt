/*
 * Runs the repository's periodic background check as WorkManager coroutine work. It reaches the
 * repository through the application object and turns a normal return into success and any thrown
 * error into a retry.
 */
package kr.fenteto.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kr.fenteto.app.FenteToApplication

class AutoCleanupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Without FenteToApplication there is no repository, so the run reports success instead
        // of retrying forever.
        val app = applicationContext as? FenteToApplication ?: return Result.success()
        return try {
            app.repository.runPeriodicBackgroundCheck()
            Result.success()
        } catch (_: Throwable) {
            // Catching Throwable means any failure in the check, errors included, asks WorkManager
            // to run the work again later.
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "fenteto_periodic_check"
    }
}

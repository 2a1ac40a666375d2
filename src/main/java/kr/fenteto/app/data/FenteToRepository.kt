/*
 * Records memory samples, runs manual, single-app and periodic cleanups, and keeps the Room
 * history trimmed by combining the DAO, settings, memory reader, package inspector, system
 * actions, Shizuku gateway and notifications behind one class. Each cleanup path follows the same
 * order: cancel any pending follow-up, take a before snapshot, act through the mode coordinator,
 * wait a settle delay, store an after sample and a cleanup record, then schedule one delayed
 * follow-up measurement for that record. Instance state is shared across calls: at most one
 * pending follow-up job, the coroutine scope it runs in, and the last minute for which per-process
 * samples were stored. Periodic checks are scheduled through WorkManager, and every check ends
 * with retention maintenance.
 */
package kr.fenteto.app.data

import android.content.Context
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kr.fenteto.app.BuildConfig
import kr.fenteto.app.data.db.CleanupRecordEntity
import kr.fenteto.app.data.db.DeviceSampleEntity
import kr.fenteto.app.data.db.FenteToDao
import kr.fenteto.app.data.db.ProcessSampleEntity
import kr.fenteto.app.data.prefs.AppSettingsRepository
import kr.fenteto.app.data.prefs.UserSettingsState
import kr.fenteto.app.shizuku.ShizukuServiceGateway
import kr.fenteto.app.system.AndroidMemoryReader
import kr.fenteto.app.system.AndroidPackageInspector
import kr.fenteto.app.system.AndroidSystemActions
import kr.fenteto.app.system.LiveMemorySnapshot
import kr.fenteto.app.system.MemoryNotificationHelper
import kr.fenteto.app.work.AutoCleanupWorker
import kr.fenteto.core.android.AndroidModeCoordinator
import kr.fenteto.core.android.AppListItemModel
import kr.fenteto.core.android.AppListScreenPolicy
import kr.fenteto.core.android.AppPrimaryAction
import kr.fenteto.core.android.CleanupExecutionPlan
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.android.ShizukuStatus
import kr.fenteto.core.export.ProfileExporter
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.leak.LeakDetector
import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupAfter90sEvaluator
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.model.ProcessMemoryPoint
import kr.fenteto.core.parser.DumpsysMeminfoParser
import kr.fenteto.core.retention.RetentionCompactor
import kr.fenteto.core.rule.CleanupRuleEvaluator
import kr.fenteto.core.text.UiText

/**
 * Context · DAO · 시스템 액션을 조합하는 저장소.
 */
class FenteToRepository(
  private val appContext: Context,
  internal val dao: FenteToDao,
  val settingsRepository: AppSettingsRepository,
  val memoryReader: AndroidMemoryReader,
  val packageInspector: AndroidPackageInspector,
  val systemActions: AndroidSystemActions,
  val shizukuGateway: ShizukuServiceGateway,
  private val notificationHelper: MemoryNotificationHelper,
  private val cleanupMeasureDelayMillis: Long = 3_000L,
  internal val after90sMeasureDelayMillis: Long = CleanupAfter90sEvaluator.TARGET_DELAY_MILLIS,
  internal val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
  // Holds the single follow-up measurement that may be pending; each new schedule cancels the
  // previous one, so only the most recent cleanup record gets its 90 s value.
  @Volatile
  private var pendingAfter90sJob: Job? = null
  // The SupervisorJob keeps one failed follow-up job from cancelling the scope, so later
  // follow-ups can still launch; the work runs on the IO dispatcher.
  private val after90sScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Starts at -1 so the first connected tick always stores a process minute; after that, process
  // samples are written at most once per minute bucket.
  @Volatile
  private var lastProcessMinuteBucket: Long = -1L

  // The mode coordinator resolves the operating mode, plans and executes cleanups, and builds the
  // app list policy; systemActions fills two of its constructor parameters.
  val modeCoordinator: AndroidModeCoordinator =
    AndroidModeCoordinator(
      systemActions,
      systemActions,
      shizukuGateway,
    )

  // Called before every cleanup action, so a new cleanup drops the follow-up of the previous one,
  // and that older record keeps no 90 s value.
  fun cancelPendingAfter90sMeasurement() {
    pendingAfter90sJob?.cancel()
    pendingAfter90sJob = null
  }

  // Once the scope is cancelled, later launches into it never run, so no follow-up measurement
  // happens after close.
  fun close() {
    cancelPendingAfter90sMeasurement()
    after90sScope.cancel()
  }

  // The record id comes from insertCleanupRecord, so the follow-up writes onto the row that was
  // just stored.
  private fun scheduleAfter90sMeasurement(cleanupRecordId: Long, actionsFinishedAtEpochMillis: Long) {
    cancelPendingAfter90sMeasurement()
    // The wait is measured from when the actions ended, not from now. With the defaults, the 3 s
    // settle delay has already passed, so this waits about 87 s. Only the available bytes at the
    // 90 s mark are stored onto the existing cleanup record.
    pendingAfter90sJob = after90sScope.launch {
      runAfter90sMeasurement(actionsFinishedAtEpochMillis, cleanupRecordId)
    }
  }

  fun observeDeviceSamplesSince(sinceMillis: Long): Flow<List<DeviceSampleEntity>> =
    dao.observeDeviceSamplesSince(sinceMillis)

  fun observeRecentCleanups(limit: Int = 100): Flow<List<CleanupRecord>> =
    dao.observeRecentCleanups(limit).map { rows -> rows.map { it.toCoreModel() } }

  // Always stores one device sample per call; per-process dumpsys data is added only while Shizuku
  // is connected and only when the tick falls in a new minute bucket, then the same snapshot is
  // returned.
  suspend fun recordForegroundTick(nowEpochMillis: Long = System.currentTimeMillis()): LiveMemorySnapshot {
    val snapshot = memoryReader.readSnapshot(nowEpochMillis)
    dao.insertDeviceSample(snapshot.toEntity())

    // Default 모드에서는 프로세스별 dumpsys meminfo를 수집하지 않는다.
    if (shizukuGateway.currentStatus() == ShizukuStatus.CONNECTED) {
      // Floors the time to the start of its minute; with a 60,000 ms minute, 125,500 becomes
      // 120,000, so every tick between 120,000 and 179,999 shares one bucket.
      val minuteBucket = (nowEpochMillis / RetentionCompactor.ONE_MINUTE_MILLIS) * RetentionCompactor.ONE_MINUTE_MILLIS
      if (minuteBucket != lastProcessMinuteBucket) {
        lastProcessMinuteBucket = minuteBucket
        // Passes the bucket start rather than the raw time, so all process rows of one minute
        // share one timestamp.
        recordShizukuProcessMinuteAndCheckLeaks(minuteBucket, snapshot.totalBytes)
      }
    }
    return snapshot
  }

  // Stops quietly when dumpsys gives nothing or parses to no packages; otherwise it stores the top
  // processes for this minute and then runs leak checks over the recent window for every package
  // in it.
  suspend fun recordShizukuProcessMinuteAndCheckLeaks(epochMillis: Long, deviceTotalBytes: Long) {
    val raw = shizukuGateway.readDumpsysMeminfo() ?: return
    val byPkg = DumpsysMeminfoParser.parseGroupedByPackage(raw)
    if (byPkg.isEmpty()) return

    // Only the labels are needed here; the foreground package in the returned pair is ignored.
    val (launcherApps, _) = packageInspector.queryLauncherApps(epochMillis)
    val labelByPkg = launcherApps.associate { it.packageName to it.label }

    // Packages without a launcher entry fall back to their package name as the display name.
    val core1minPoints = byPkg.map { proc ->
      ProcessMemoryPoint(
        epochMillis = epochMillis,
        packageName = proc.packageName,
        displayName = labelByPkg[proc.packageName] ?: proc.packageName,
        processCount = proc.processCount,
        pssBytes = proc.totalPssBytes,
      )
    }
    val topForMinute = RetentionCompactor.selectTopProcessesForMinute(core1minPoints)
    dao.insertProcessSamples(
      topForMinute.map { p ->
        ProcessSampleEntity(
          epochMillis = p.epochMillis,
          packageName = p.packageName,
          displayName = p.displayName,
          processCount = p.processCount,
          pssBytes = p.pssBytes,
        )
      },
    )

    // 30 × 62,000 ms is 1,860,000 ms, a 31 minute window; it includes the rows inserted just
    // above.
    val recent30m = dao.getProcessSamplesSince(epochMillis - 30 * 62_000L)
    val settings = settingsRepository.getSnapshot()
    val bootEpoch = systemActions.currentBootEpochMillis(epochMillis)

    // Each package seen in the window is checked, including packages that only appeared in earlier
    // minutes and are not among this minute's top rows.
    for ((pkg, samples) in recent30m.groupBy { it.packageName }) {
      val series = samples.map { it.epochMillis to it.pssBytes }
      val leakResult =
        LeakDetector.evaluate(
          epochAndBytes = series,
          nowEpochMillis = epochMillis,
          bootEpochMillis = bootEpoch,
          totalBytes = deviceTotalBytes,
        )
      if (!leakResult.isSuspect) continue
      val lastNotified = settings.leakNotifiedEpochMap[pkg]
      // The last send time is read from settings and written back below, so the notification
      // throttle survives process restarts.
      if (!LeakDetector.shouldSendNotification(lastNotified, epochMillis)) continue
      // Uses the display name of the last row in the order the DAO returned.
      notificationHelper.notifyLeakSuspect(samples.last().displayName, pkg)
      settingsRepository.recordLeakNotificationSent(pkg, epochMillis)
    }
  }

  // Builds the app tab state from a fresh snapshot, the launcher app list, the protection config
  // and, only when Shizuku is connected, each package's PSS history over the same 31 minute window
  // used for leak checks.
  suspend fun loadAppListScreenPolicy(
    settings: UserSettingsState,
  ): AppListScreenPolicy {
    val nowMillis = System.currentTimeMillis()
    val snapshot = memoryReader.readSnapshot(nowMillis)
    val bootEpochMillis = systemActions.currentBootEpochMillis(nowMillis)
    val (apps, foregroundPackage) = packageInspector.queryLauncherApps(nowMillis)
    val protectedConfig =
      packageInspector.buildProtectedConfig(
        currentForegroundPackage = foregroundPackage,
        userExcludedPackages = settings.excludedPackages,
      )
    val historicalProcessPoints =
      if (shizukuGateway.currentStatus() == ShizukuStatus.CONNECTED) {
        dao.getProcessSamplesSince(nowMillis - 30 * 62_000L)
          .groupBy { it.packageName }
          .mapValues { (_, rows) -> rows.map { it.epochMillis to it.pssBytes } }
      } else {
        // Without Shizuku no process history exists to read, so the coordinator gets an empty map.
        emptyMap()
      }
    return modeCoordinator.buildAppListScreenPolicy(
      installedApps = apps,
      protectedConfig = protectedConfig,
      autoCleanupPackages = settings.autoCleanupPackages,
      forceStopPackages = settings.forceStopPackages,
      usageAccessGranted = packageInspector.isUsageAccessGranted(),
      bootEpochMillis = bootEpochMillis,
      deviceTotalBytes = snapshot.totalBytes,
      historicalProcessPointsByPackage = historicalProcessPoints,
      nowEpochMillis = nowMillis,
    )
  }

  /**
   * 앱 탭 개별 [AppPrimaryAction]만 실행한다.
   */
  suspend fun runSingleAppAction(
    item: AppListItemModel,
    settings: UserSettingsState,
  ): String {
    // The foreground package is read again at action time, so protection reflects the app
    // currently on top, not the one shown when the list was built.
    val (_, foregroundPackage) = packageInspector.queryLauncherApps()
    val protectedConfig =
      packageInspector.buildProtectedConfig(
        currentForegroundPackage = foregroundPackage,
        userExcludedPackages = settings.excludedPackages,
      )
    // Opening app info measures nothing, stores no record and schedules no follow-up.
    if (item.primaryAction == AppPrimaryAction.OPEN_APP_INFO) {
      modeCoordinator.performSingleAppAction(item, protectedConfig)
      return UiText.formatOpenedAppInfo(item.label)
    }
    // 이전 작업이 대기 중이면 먼저 취소 (자동·백그라운드 정리와 동일 패턴).
    cancelPendingAfter90sMeasurement()
    // The before snapshot is taken before the action runs, so it reflects memory still held by the
    // target app.
    val before = memoryReader.readSnapshot(clockMillis())
    val actionResult = modeCoordinator.performSingleAppAction(item, protectedConfig)
    // A failed action returns a message and stores nothing; any earlier pending follow-up has
    // already been cancelled at this point.
    if (!actionResult) {
      return UiText.formatSingleCleanCannotRun(item.label)
    }
    // Captured before the settle delay, because the follow-up wait is counted from this moment.
    val actionsFinishedAtEpochMillis = clockMillis()
    delay(cleanupMeasureDelayMillis)
    val after = memoryReader.readSnapshot(clockMillis())
    // The after reading is also stored as an ordinary device sample, so it appears in the charts.
    dao.insertDeviceSample(after.toEntity())
    // Maps the tab action to the recorded action: Shizuku force stop and am kill keep their own
    // values, and every other action is recorded as a background kill.
    val usedAction =
      when (item.primaryAction) {
        AppPrimaryAction.SHIZUKU_FORCE_STOP -> CleanupAction.SHIZUKU_FORCE_STOP
        AppPrimaryAction.SHIZUKU_AM_KILL -> CleanupAction.SHIZUKU_KILL
        else -> CleanupAction.KILL_BACKGROUND
      }
    // A single-app record always counts one target with no failures and keeps the app label in the
    // note.
    val cleanupRecordId =
      dao.insertCleanupRecord(
        CleanupRecordEntity(
          epochMillis = after.epochMillis,
          trigger = CleanupTrigger.MANUAL.wireValue,
          actionsCsv = usedAction.wireValue,
          beforeTotalBytes = before.totalBytes,
          beforeAvailableBytes = before.availableBytes,
          afterAvailableBytes = after.availableBytes,
          targets = 1,
          failed = 0,
          note = item.label,
        ),
      )
    scheduleAfter90sMeasurement(cleanupRecordId, actionsFinishedAtEpochMillis)
    return MemoryFormatter.formatCleanupOutcome(
      totalBytes = before.totalBytes,
      beforeAvailableBytes = before.availableBytes,
      afterAvailableBytes = after.availableBytes,
    )
  }

  // Goes through the foreground tick path, so a manual measurement also stores a device sample
  // and, when connected, may store a process minute.
  suspend fun measureNow(nowEpochMillis: Long = System.currentTimeMillis()): LiveMemorySnapshot =
    recordForegroundTick(nowEpochMillis)

  // Deletes this app's temp files and reports the count and the freed size as formatted text.
  fun clearOwnTempFiles(nowEpochMillis: Long = System.currentTimeMillis()): String {
    val result = systemActions.clearTempFiles(nowEpochMillis)
    return UiText.formatTempFilesCleared(
      deletedCount = result.deletedFileCount,
      freedSizeText = MemoryFormatter.formatBytes(result.deletedBytes),
    )
  }

  // In Basic mode on Android 14 or later no kills are attempted and the result is only a fresh
  // measurement; otherwise it plans from the auto cleanup list, runs the plan, and records the
  // result with a MANUAL trigger.
  suspend fun runManualCleanupNow(): String {
    val operatingMode = modeCoordinator.resolveOperatingMode()
    if (operatingMode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER) {
      val current = measureNow()
      return UiText.formatMeasuredNowFeedback(
        MemoryFormatter.formatPercent(current.usedPercent),
        MemoryFormatter.formatBytes(current.availableBytes),
      )
    }

    val settings = settingsRepository.getSnapshot()
    val before = memoryReader.readSnapshot(clockMillis())
    // 현재 포그라운드 앱은 보호 설정에 넣어 정리 후보에서 제외한다.
    val (_, foregroundPackage) = packageInspector.queryLauncherApps(before.epochMillis)
    val protectedConfig =
      packageInspector.buildProtectedConfig(
        currentForegroundPackage = foregroundPackage,
        userExcludedPackages = settings.excludedPackages,
      )
    val executionPlan =
      modeCoordinator.planAutoCleanup(
        autoCleanupPackages = settings.autoCleanupPackages,
        forceStopPackages = settings.forceStopPackages,
        protectedConfig = protectedConfig,
      )
    // A plan that can only notify is answered with a measurement here; the manual path sends no
    // notification.
    if (executionPlan is CleanupExecutionPlan.NotifyLowMemoryOnly) {
      val current = measureNow(clockMillis())
      return UiText.formatMeasuredNowFeedback(
        MemoryFormatter.formatPercent(current.usedPercent),
        MemoryFormatter.formatBytes(current.availableBytes),
      )
    }
    // An empty kill list means the user has chosen no apps, so a guidance message is returned
    // instead of a measurement.
    if (executionPlan is CleanupExecutionPlan.ExecuteKills && executionPlan.targets.isEmpty()) {
      return "자동 정리 목록에 고른 앱이 없습니다. [앱] 탭에서 자동 정리 목록에 앱을 먼저 넣어 주세요."
    }

    // 이전 작업이 대기 중이면 먼저 취소
    cancelPendingAfter90sMeasurement()
    val cleanupResult = modeCoordinator.executeCleanupPlan(executionPlan)
    // When nothing was targeted, no record is stored and no follow-up is scheduled.
    if (cleanupResult.targets <= 0) {
      val current = measureNow(clockMillis())
      return UiText.formatMeasuredNowFeedback(
        MemoryFormatter.formatPercent(current.usedPercent),
        MemoryFormatter.formatBytes(current.availableBytes),
      )
    }
    val actionsFinishedAtEpochMillis = clockMillis()
    // If a Shizuku kill plan marks any target with its second flag, force stop is also listed,
    // giving two wire values joined by a comma in actionsCsv.
    val actionsUsed = mutableListOf(cleanupResult.action)
    if (executionPlan is CleanupExecutionPlan.ExecuteKills &&
      executionPlan.actionType == CleanupAction.SHIZUKU_KILL &&
      executionPlan.targets.any { it.second }
    ) {
      actionsUsed += CleanupAction.SHIZUKU_FORCE_STOP
    }
    delay(cleanupMeasureDelayMillis)

    val after = memoryReader.readSnapshot(clockMillis())
    dao.insertDeviceSample(after.toEntity())
    val cleanupRecordId =
      dao.insertCleanupRecord(
        CleanupRecordEntity(
          epochMillis = after.epochMillis,
          trigger = CleanupTrigger.MANUAL.wireValue,
          actionsCsv = actionsUsed.joinToString(separator = ",") { it.wireValue },
          beforeTotalBytes = before.totalBytes,
          beforeAvailableBytes = before.availableBytes,
          afterAvailableBytes = after.availableBytes,
          targets = cleanupResult.targets,
          failed = cleanupResult.failed,
        ),
      )
    scheduleAfter90sMeasurement(cleanupRecordId, actionsFinishedAtEpochMillis)
    return MemoryFormatter.formatCleanupOutcome(
      totalBytes = before.totalBytes,
      beforeAvailableBytes = before.availableBytes,
      afterAvailableBytes = after.availableBytes,
    )
  }

  /**
   * WorkManager 백그라운드 체크. 조건을 평가한 뒤 트리거되면 자동 정리 실행.
   * 결과와 관계없이 마지막에 보존 정리를 수행한다.
   */
  suspend fun runPeriodicBackgroundCheck(nowEpochMillis: Long = clockMillis()) {
    // The labelled block lets every early return@cleanup skip the rest of the check while
    // retention maintenance below still runs; for example, with auto cleanup disabled, a sample is
    // stored and then history is trimmed.
    run cleanup@{
      val snapshot = memoryReader.readSnapshot(nowEpochMillis)
      dao.insertDeviceSample(snapshot.toEntity())

      val mode = modeCoordinator.resolveOperatingMode()
      val isShizukuMode = mode == OperatingMode.ADVANCED_SHIZUKU
      val isBasicMode = mode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER

      val settings = settingsRepository.getSnapshot()
      if (!settings.autoCleanupEnabled) return@cleanup

      val rule = settings.toCleanupRule(isShizukuMode)
      // forMinutes 윈도우 + 여유 5분을 덮는 lookback
      val lookbackMillis = (settings.forMinutes.coerceAtLeast(1) + 5) * 60_000L
      val sinceForSamples = nowEpochMillis - lookbackMillis
      val recentSamples = dao.getDeviceSamplesSince(sinceForSamples).map { it.toCoreModel() }
      // Every cleanup still kept (90 days) counts for the cooldown and the low-effect rest.
      val recentCleanups = dao.getCleanupsSince(nowEpochMillis - RetentionCompactor.CLEANUP_MAX_RETENTION_MILLIS).map { it.toCoreModel() }

      // In Basic mode, the last low memory alert is added as a zero-byte AUTO record so that the
      // evaluator's cooldown also spaces out alerts; the low-effect rest rule is turned off in
      // that mode.
      val trigger =
        CleanupRuleEvaluator.evaluate(
          rule = rule,
          samples = recentSamples,
          cleanups = if (isBasicMode && settings.lastLowMemoryAlertEpochMillis != null) {
            // BackgroundAlert 쿨다운을 trigger=AUTO 레코드 형태로 주입
            recentCleanups + CleanupRecord(
              epochMillis = settings.lastLowMemoryAlertEpochMillis,
              trigger = CleanupTrigger.AUTO,
              actions = emptyList(),
              beforeTotalBytes = 0,
              beforeAvailableBytes = 0,
              afterAvailableBytes = 0,
              targets = 0,
              failed = 0,
            )
          } else {
            recentCleanups
          },
          nowEpochMillis = nowEpochMillis,
          applyLowEffectRest = !isBasicMode,
        )
      if (!trigger.shouldTrigger) return@cleanup

      // ── Alert-Only (Basic Mode) / 실제 자동 정리 ─────────────────────────────
      val (_, foregroundPackage) = packageInspector.queryLauncherApps(nowEpochMillis)
      val protectedConfig =
        packageInspector.buildProtectedConfig(
          currentForegroundPackage = foregroundPackage,
          userExcludedPackages = settings.excludedPackages,
        )
      val executionPlan =
        modeCoordinator.planAutoCleanup(
          autoCleanupPackages = settings.autoCleanupPackages,
          forceStopPackages = settings.forceStopPackages,
          protectedConfig = protectedConfig,
        )

      // Notify-only plans send the low memory notification with the used percent from the snapshot
      // taken at the start of the check, then store the alert time that the next check feeds into
      // the cooldown above.
      if (executionPlan is CleanupExecutionPlan.NotifyLowMemoryOnly) {
        notificationHelper.notifyLowMemory(
          message = executionPlan.message,
          usedPercentText = MemoryFormatter.formatPercent(snapshot.usedPercent),
        )
        settingsRepository.recordLowMemoryAlertSent(nowEpochMillis)
        return@cleanup
      }
      // Any other plan type, or a kill plan with no targets, ends the check without acting.
      if (executionPlan !is CleanupExecutionPlan.ExecuteKills || executionPlan.targets.isEmpty()) return@cleanup

      // 이전 작업이 대기 중이면 먼저 취소
      cancelPendingAfter90sMeasurement()
      val cleanupResult = modeCoordinator.executeCleanupPlan(executionPlan)
      if (cleanupResult.targets <= 0) return@cleanup

      val actionsFinishedAtEpochMillis = clockMillis()
      delay(cleanupMeasureDelayMillis)

      val after = memoryReader.readSnapshot(clockMillis())
      dao.insertDeviceSample(after.toEntity())
      // The before values come from the snapshot taken at the start of the check, and only the
      // single executed action is recorded, unlike the manual path, which may add force stop.
      val cleanupRecordId =
        dao.insertCleanupRecord(
          CleanupRecordEntity(
            epochMillis = after.epochMillis,
            trigger = CleanupTrigger.AUTO.wireValue,
            actionsCsv = cleanupResult.action.wireValue,
            beforeTotalBytes = snapshot.totalBytes,
            beforeAvailableBytes = snapshot.availableBytes,
            afterAvailableBytes = after.availableBytes,
            targets = cleanupResult.targets,
            failed = cleanupResult.failed,
          ),
        )
      scheduleAfter90sMeasurement(cleanupRecordId, actionsFinishedAtEpochMillis)
    }
    // Runs after every check, whether or not a cleanup happened.
    runRetentionMaintenance(nowEpochMillis)
  }

  // Compacts device samples through RetentionCompactor and rewrites the whole table only when
  // something was dropped or aggregated, then deletes process samples and cleanup records older
  // than their retention periods.
  suspend fun runRetentionMaintenance(nowEpochMillis: Long = System.currentTimeMillis()) {
    val allSamples = dao.getAllDeviceSamples()
    if (allSamples.isNotEmpty()) {
      val compaction =
        RetentionCompactor.compactDeviceSamples(
          samples = allSamples.map { it.toCoreModel() },
          nowEpochMillis = nowEpochMillis,
        )
      if (compaction.droppedSampleCount > 0 || compaction.aggregatedMinuteSamples.isNotEmpty()) {
        // Aggregated and kept raw rows are merged and sorted by time before the table is replaced.
        val rewritten =
          (compaction.aggregatedMinuteSamples + compaction.keptRawSamples)
            .sortedBy { it.epochMillis }
            .map { sample ->
              DeviceSampleEntity(
                epochMillis = sample.epochMillis,
                totalBytes = sample.totalBytes,
                availableBytes = sample.availableBytes,
                usedPercent = sample.usedPercent,
                thresholdBytes = sample.thresholdBytes,
                lowMemory = sample.lowMemory,
                cachedBytes = sample.cachedBytes,
                swapTotalBytes = sample.swapTotalBytes,
                swapFreeBytes = sample.swapFreeBytes,
                ownPssBytes = null,
                isAggregatedOneMinute = sample.isAggregatedOneMinute,
              )
            }
        dao.replaceAllDeviceSamples(rewritten)
      }
    }
    // These deletions run even when there are no device samples.
    dao.deleteProcessSamplesBefore(nowEpochMillis - RetentionCompactor.PROCESS_SAMPLE_RETENTION_MILLIS)
    dao.deleteCleanupsBefore(nowEpochMillis - RetentionCompactor.CLEANUP_MAX_RETENTION_MILLIS)
  }

  /** 지정한 기간(시간 단위)의 프로필을 JSON 파일로 만들어 공유한다. */
  suspend fun exportProfileJsonAndShare(rangeHours: Int) {
    // The range in hours is multiplied by a Long, so the product is computed as a Long; 24 hours
    // gives 86,400,000 ms.
    val nowEpochMillis = System.currentTimeMillis()
    val since = nowEpochMillis - rangeHours * 3_600_000L
    val samples = dao.getDeviceSamplesSince(since).map { it.toCoreModel() }
    val processSamples = dao.getProcessSamplesSince(since).map { it.toCoreModel() }
    val cleanups = dao.getCleanupsSince(since).map { it.toCoreModel() }
    val liveSnapshot = memoryReader.readSnapshot(nowEpochMillis)
    // The range starts at the first returned sample when there is one and falls back to the
    // requested start otherwise; the interval is fixed at 2 seconds.
    val profile =
      ProfileExporter.buildAndroidProfile(
        appVersion = BuildConfig.VERSION_NAME,
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        deviceOs = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        deviceTotalBytes = liveSnapshot.totalBytes,
        createdAtEpochMillis = nowEpochMillis,
        rangeFromEpochMillis = samples.firstOrNull()?.epochMillis ?: since,
        rangeToEpochMillis = nowEpochMillis,
        intervalSec = 2,
        samples = samples,
        processPoints = processSamples,
        cleanups = cleanups,
        bootEpochMillis = systemActions.currentBootEpochMillis(nowEpochMillis),
      )
    val jsonText = ProfileExporter.encodeProfileToJson(profile)
    val fileName = ProfileExporter.buildJsonFileName(nowEpochMillis)
    systemActions.shareExportFile(fileName, jsonText, "application/json")
  }

  /**
   * 지정한 기간(시간 단위)의 기기 샘플을 CSV 파일로 만들어 공유한다.
   *
   * @param rangeHours 내보낼 기간(시간).
   */
  suspend fun exportCsvAndShare(
    rangeHours: Int,
  ) {
    // Uses the same hour-based window as the JSON export but includes only device samples.
    val nowEpochMillis = System.currentTimeMillis()
    val since = nowEpochMillis - rangeHours * 3_600_000L
    val samples = dao.getDeviceSamplesSince(since).map { it.toCoreModel() }
    val csvText = ProfileExporter.exportSamplesToCsv(samples = samples)
    val fileName = ProfileExporter.buildCsvFileName(nowEpochMillis)
    systemActions.shareExportFile(fileName, csvText, "text/csv")
  }

  // Only 15, 30 or 60 minutes are accepted; any other value, such as 45, falls back to 30.
  fun schedulePeriodicBackgroundCheck(periodMinutes: Int) {
    val safeInterval = if (periodMinutes in setOf(15, 30, 60)) periodMinutes.toLong() else 30L
    val request =
      PeriodicWorkRequestBuilder<AutoCleanupWorker>(safeInterval, TimeUnit.MINUTES)
        .build()
    // A unique name with the UPDATE policy updates the existing periodic work instead of adding a
    // second copy.
    WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
      AutoCleanupWorker.UNIQUE_WORK_NAME,
      ExistingPeriodicWorkPolicy.UPDATE,
      request,
    )
  }

  // Live readings are always stored as raw samples; when the /proc/meminfo part is null, the
  // cached and swap columns are stored as null.
  private fun LiveMemorySnapshot.toEntity(): DeviceSampleEntity =
    DeviceSampleEntity(
      epochMillis = epochMillis,
      totalBytes = totalBytes,
      availableBytes = availableBytes,
      usedPercent = usedPercent,
      thresholdBytes = thresholdBytes,
      lowMemory = lowMemory,
      cachedBytes = procMeminfo?.cachedBytes,
      swapTotalBytes = procMeminfo?.swapTotalBytes,
      swapFreeBytes = procMeminfo?.swapFreeBytes,
      ownPssBytes = ownPssBytes,
      isAggregatedOneMinute = false,
    )
}

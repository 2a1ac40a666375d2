/*
 * Keeps the whole screen state in one StateFlow and fills it from several coroutines started in
 * init: settings and Shizuku status collectors, a one-hour sample stream, a history stream that
 * follows the selected range, recent cleanups, and a loop that records a foreground tick every two
 * seconds. refreshAllDerivedState rebuilds the app list, auto-clean and permissions sections from
 * the repository's policy and a rule evaluation, and sample, cleanup, tab and action handlers call
 * it. User actions either call the repository and post a transientMessage, or only write settings
 * and leave the state update to the settings collector. latestSettings is shared, plain mutable
 * state that the refresh and the per-app action read at the moment they run.
 */
package kr.fenteto.app.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kr.fenteto.app.data.FenteToRepository
import kr.fenteto.app.data.prefs.UserSettingsState
import kr.fenteto.app.ui.model.AppListUiModel
import kr.fenteto.app.ui.model.AutoCleanUiModel
import kr.fenteto.app.ui.model.HistoryRangeOption
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.app.ui.model.FenteToUiState
import kr.fenteto.app.ui.model.PermissionsModeUiModel
import kr.fenteto.core.android.AppListItemModel
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.android.ShizukuStatus
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.rule.CleanupRuleEvaluator
import kr.fenteto.core.text.UiText

/**
 * The opt-in is needed for flatMapLatest in observeHistorySamples.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class FenteToViewModel(
    private val repository: FenteToRepository
) : ViewModel() {

    /**
     * Every write goes through update, which reruns its lambda if another coroutine changed the
     * value in between, so the many concurrent writers each copy only their own section without
     * losing the others' fields.
     */
    internal val _uiState = MutableStateFlow(FenteToUiState())
    val uiState: StateFlow<FenteToUiState> = _uiState.asStateFlow()

    /**
     * Drives observeHistorySamples, and its hours value is what the two export actions pass to the
     * repository.
     */
    internal val historyRangeFlow = MutableStateFlow(HistoryRangeOption.HOURS_24)

    /**
     * Starts as a default UserSettingsState and is not a flow, so refreshAllDerivedState and
     * runAppPrimaryAction see whatever value it holds when they execute.
     */
    internal var latestSettings: UserSettingsState = UserSettingsState()

    /**
     * Each call only launches a coroutine on viewModelScope, so all five run concurrently and stop
     * together when the ViewModel is cleared; the call order sets launch order, not completion
     * order.
     */
    init {
        observeSettingsAndShizuku()
        observeOneHourSamples()
        observeHistorySamples()
        observeCleanups()
        startTwoSecondForegroundSampling()
    }

    /**
     * The two collectors are independent; collectLatest cancels an unfinished handler when a newer
     * value arrives.
     */
    private fun observeSettingsAndShizuku() {
        viewModelScope.launch {
            repository.settingsRepository.settingsFlow.collectLatest { applySettings(it) }
        }
        viewModelScope.launch {
            repository.shizukuGateway.statusFlow.collectLatest { onShizukuStatusChanged(it) }
        }
    }

    private fun observeOneHourSamples() {
        viewModelScope.launch {
            // 60 × 60 × 1000 = 3,600,000 ms; the bound is computed once when this coroutine
            // starts, so it stays fixed rather than moving with the clock.
            val since = System.currentTimeMillis() - (60L * 60L * 1000L)
            repository.observeDeviceSamplesSince(since).collectLatest { rows ->
                applyOneHourSamples(rows)
                // Each emission launches another refresh coroutine, so rapid sample updates can
                // have several refreshes in flight.
                refreshAllDerivedState()
            }
        }
    }

    /**
     * When the range changes, flatMapLatest cancels the inner flow for the old range before
     * starting the one for the new range.
     */
    private fun observeHistorySamples() {
        viewModelScope.launch {
            historyRangeFlow
                .flatMapLatest { range -> flow { emitSamplesSince(repository, range) } }
                .collectLatest { applyHistorySamples(it) }
        }
    }

    /**
     * Only the 200 most recent cleanups are requested; that list is what the rule evaluator sees
     * as history.
     */
    private fun observeCleanups() {
        viewModelScope.launch {
            repository.observeRecentCleanups(limit = 200).collectLatest { cleanups ->
                applyLatestCleanups(cleanups)
                refreshAllDerivedState()
            }
        }
    }

    /**
     * The delay comes after the work, so the period is two seconds plus the time spent in
     * recordForegroundTick and resolveOperatingMode; cancellation of viewModelScope ends the loop
     * at delay or at the isActive check.
     */
    private fun startTwoSecondForegroundSampling() {
        viewModelScope.launch {
            while (isActive) {
                val snapshot = repository.recordForegroundTick()
                val mode = repository.modeCoordinator.resolveOperatingMode()
                _uiState.update { current ->
                    current.copy(
                        dashboard = current.dashboard.copy(
                            operatingMode = mode,
                            totalBytes = snapshot.totalBytes,
                            availableBytes = snapshot.availableBytes,
                            usedPercent = snapshot.usedPercent,
                            thresholdBytes = snapshot.thresholdBytes,
                            lowMemory = snapshot.lowMemory,
                            procMemAvailableBytes = snapshot.procMeminfo?.memAvailableBytes,
                            procCachedBytes = snapshot.procMeminfo?.cachedBytes,
                            procSwapTotalBytes = snapshot.procMeminfo?.swapTotalBytes,
                            procSwapFreeBytes = snapshot.procMeminfo?.swapFreeBytes,
                            ownPssBytes = snapshot.ownPssBytes,
                        )
                    )
                }
                delay(2_000L)
            }
        }
    }

    /**
     * Launches a fresh coroutine per call, and concurrent calls can finish in any order, so the
     * last update to land wins; samples and cleanups are read from current inside the update
     * lambda, not captured earlier.
     */
    fun refreshAllDerivedState() {
        viewModelScope.launch {
            val shizukuStatus = repository.shizukuGateway.refreshStatus()
            val policy = repository.loadAppListScreenPolicy(latestSettings)
            // If two items share a packageName, associate keeps the label of the later one.
            val labels = policy.items.associate { it.packageName to it.label }

            _uiState.update { current ->
                val isAndroid14Plus =
                    policy.operatingMode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER

                // On Android 14+ basic mode the last low-memory alert counts as an automatic cleanup for the cooldown.
                val inMemoryCleanups =
                    if (isAndroid14Plus && latestSettings.lastLowMemoryAlertEpochMillis != null) {
                        // This synthetic record is stamped at the alert time with trigger AUTO and
                        // zero or empty values; it is only passed to the evaluator and never
                        // written into the state.
                        current.history.cleanups + CleanupRecord(
                            latestSettings.lastLowMemoryAlertEpochMillis!!,
                            CleanupTrigger.AUTO,
                            emptyList(),
                            0L,
                            0L,
                            0L,
                            0,
                            0,
                        )
                    } else {
                        // Outside that case the evaluator gets exactly the cleanups held in state.
                        current.history.cleanups
                    }

                // applyLowEffectRest is false only in Android 14+ basic mode, the same case
                // that adds the alert record above.
                val evaluation = CleanupRuleEvaluator.evaluate(
                    rule = latestSettings.toCleanupRule(isShizukuConnected = shizukuStatus == ShizukuStatus.CONNECTED),
                    samples = current.dashboard.oneHourSamples,
                    cleanups = inMemoryCleanups,
                    nowEpochMillis = System.currentTimeMillis(),
                    applyLowEffectRest = !isAndroid14Plus,
                )

                // appList, autoClean and permissionsMode are rebuilt whole, carrying over only the
                // previous searchQuery; in dashboard only operatingMode changes.
                current.copy(
                    dashboard = current.dashboard.copy(
                        operatingMode = policy.operatingMode,
                    ),
                    appList = AppListUiModel(
                        operatingMode = policy.operatingMode,
                        searchQuery = current.appList.searchQuery,
                        memoryPrivacyNotice = policy.memoryPrivacyNotice,
                        android14RestrictionNotice = policy.android14RestrictionNotice,
                        items = policy.items,
                    ),
                    autoClean = AutoCleanUiModel(
                        enabled = latestSettings.autoCleanupEnabled,
                        statusText = evaluation.statusText,
                        usedPercentAtLeast = latestSettings.usedPercentAtLeast,
                        forMinutes = latestSettings.forMinutes,
                        cooldownMinutes = latestSettings.cooldownMinutes,
                        backgroundPeriodMinutes = latestSettings.backgroundPeriodMinutes,
                        autoCleanupPackages = latestSettings.autoCleanupPackages,
                        excludedPackages = latestSettings.excludedPackages,
                        knownLabels = labels,
                        operatingMode = policy.operatingMode,
                    ),
                    permissionsMode = PermissionsModeUiModel(
                        sdkInt = Build.VERSION.SDK_INT,
                        androidReleaseName = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                        operatingMode = policy.operatingMode,
                        shizukuStatus = shizukuStatus,
                        usageAccessGranted = repository.packageInspector.isUsageAccessGranted(),
                        notificationPermissionGranted = repository.packageInspector.isNotificationPermissionGranted(),
                    ),
                )
            }
        }
    }

    /**
     * The tab is stored first; only APPS and PERMISSIONS also trigger a refresh of the derived
     * sections.
     */
    fun selectTab(tab: MainTab) {
        _uiState.update { it.copy(selectedTab = tab) }
        if (tab == MainTab.APPS || tab == MainTab.PERMISSIONS) {
            refreshAllDerivedState()
        }
    }

    /**
     * Only the query is stored here; nothing in this method filters items.
     */
    fun updateSearchQuery(query: String) {
        _uiState.update { current ->
            current.copy(appList = current.appList.copy(searchQuery = query))
        }
    }

    fun runCleanNow() {
        val currentDashboard = _uiState.value.dashboard
        // Does nothing until some update has set operatingMode, which the first tick or a refresh
        // does, or while a cleanup is already flagged as running.
        if (currentDashboard.operatingMode == null || currentDashboard.isCleaningNow) return
        viewModelScope.launch {
            val latestMode = repository.modeCoordinator.resolveOperatingMode()
            // The mode is resolved again rather than trusting the dashboard value, and in Android
            // 14+ basic mode no cleanup runs: the device is measured and the reading is reported
            // instead.
            if (latestMode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER) {
                val snapshot = repository.measureNow()
                val message = UiText.formatMeasuredNowFeedback(
                    usedPercentText = MemoryFormatter.formatPercent(snapshot.usedPercent),
                    availableText = MemoryFormatter.formatBytes(snapshot.availableBytes),
                )
                _uiState.update {
                    it.copy(
                        dashboard = it.dashboard.copy(
                            operatingMode = latestMode,
                            totalBytes = snapshot.totalBytes,
                            availableBytes = snapshot.availableBytes,
                            usedPercent = snapshot.usedPercent,
                            thresholdBytes = snapshot.thresholdBytes,
                            lowMemory = snapshot.lowMemory,
                            procMemAvailableBytes = snapshot.procMeminfo?.memAvailableBytes,
                            procCachedBytes = snapshot.procMeminfo?.cachedBytes,
                            procSwapTotalBytes = snapshot.procMeminfo?.swapTotalBytes,
                            procSwapFreeBytes = snapshot.procMeminfo?.swapFreeBytes,
                            ownPssBytes = snapshot.ownPssBytes,
                        ),
                        transientMessage = message,
                    )
                }
            } else {
                // isCleaningNow is set before the repository call and cleared after it, which
                // blocks repeat taps in the non-Android-14 branch.
                _uiState.update { it.copy(dashboard = it.dashboard.copy(isCleaningNow = true)) }
                val message = repository.runManualCleanupNow()
                _uiState.update { it.copy(dashboard = it.dashboard.copy(isCleaningNow = false), transientMessage = message) }
                // The cleanup may change history and app state, so derived sections are rebuilt
                // afterwards.
                refreshAllDerivedState()
            }
        }
    }

    /**
     * The temp-file work runs on the IO dispatcher, and the resulting message is posted back on
     * the scope's dispatcher.
     */
    fun clearTempFiles() {
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                clearTempFilesMessage(repository)
            }
            _uiState.update { it.copy(transientMessage = message) }
        }
    }

    fun runAppPrimaryAction(item: AppListItemModel) {
        viewModelScope.launch {
            // The action uses latestSettings as it stands at this moment, and the refresh
            // afterwards picks up whatever the action changed.
            val message = repository.runSingleAppAction(item, latestSettings)
            _uiState.update { it.copy(transientMessage = message) }
            refreshAllDerivedState()
        }
    }

    /**
     * Only persists the change; any visible update has to come through the settingsFlow collector.
     */
    fun toggleAutoCleanupPackage(packageName: String, include: Boolean) {
        viewModelScope.launch {
            repository.settingsRepository.toggleAutoCleanupPackage(packageName, include)
        }
    }

    fun toggleExcludedPackage(packageName: String, exclude: Boolean) {
        viewModelScope.launch {
            repository.settingsRepository.toggleExcludedPackage(packageName, exclude)
        }
    }

    /**
     * Like the other toggles, this writes settings and leaves the state to the settings collector.
     */
    fun toggleForceStopPackage(packageName: String, forceStop: Boolean) {
        viewModelScope.launch {
            repository.settingsRepository.toggleForceStopPackage(packageName, forceStop)
        }
    }

    fun selectHistoryRange(range: HistoryRangeOption) {
        // Setting the flow restarts history collection, and the state keeps the selection right
        // away, before new samples arrive.
        historyRangeFlow.value = range
        _uiState.update { current ->
            current.copy(history = current.history.copy(selectedRange = range))
        }
    }

    fun exportJson() {
        viewModelScope.launch {
            // Exports cover the hours of the range selected when the coroutine runs.
            repository.exportProfileJsonAndShare(historyRangeFlow.value.hours)
        }
    }

    fun exportCsv() {
        viewModelScope.launch {
            repository.exportCsvAndShare(historyRangeFlow.value.hours)
        }
    }

    fun toggleAutoCleanupEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.settingsRepository.setAutoCleanupEnabled(enabled)
        }
    }

    /**
     * The three numbers go to the repository unchanged; any range checks on them happen there, not
     * here.
     */
    fun updateRuleNumbers(usedPercent: Int, forMinutes: Int, cooldownMinutes: Int) {
        viewModelScope.launch {
            repository.settingsRepository.updateRuleNumbers(
                usedPercentAtLeast = usedPercent,
                forMinutes = forMinutes,
                cooldownMinutes = cooldownMinutes,
            )
        }
    }

    fun selectBackgroundPeriod(minutes: Int) {
        viewModelScope.launch {
            // The period is saved before the background check is rescheduled, both in the same
            // coroutine, so scheduling waits for the save.
            repository.settingsRepository.setBackgroundPeriodMinutes(minutes)
            repository.schedulePeriodicBackgroundCheck(minutes)
        }
    }

    /**
     * Runs directly on the caller's thread with no coroutine.
     */
    fun openUsageAccessSettings() {
        repository.systemActions.openUsageAccessSettings()
    }

    fun requestShizukuPermission() {
        repository.shizukuGateway.requestPermissionFromUserButton()
    }

    /**
     * The screen calls this after showing a message so that the same message is not shown again.
     */
    fun consumeTransientMessage() {
        _uiState.update { it.copy(transientMessage = null) }
    }

    class Factory(
        private val repository: FenteToRepository,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so a caller asking for any other ViewModel type still gets
         * FenteToViewModel, and the unchecked cast fails only when the result is used as that
         * other type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, and this always returns FenteToViewModel.
            return FenteToViewModel(repository) as T
        }
    }
}

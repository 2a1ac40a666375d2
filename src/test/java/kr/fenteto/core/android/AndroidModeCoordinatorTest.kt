/*
 * Tests AndroidModeCoordinator with one FakeDevice object that fills its platform version, basic
 * actions and Shizuku gateway roles, so the SDK level, Shizuku status and dumpsys text can be set
 * per case. Each action the fake performs is logged in calls, which lets tests check both the
 * order and the arguments. Cases cover how a cleanup plan is chosen for each mode, how a plan is
 * executed, how app list rows get their action, protection and order, refusal of protected apps,
 * the shell command builder and the priority of protection reasons. selected mixes ordinary
 * packages with the foreground app, a user-excluded app and the app itself.
 */
package kr.fenteto.core.android

import kotlinx.coroutines.runBlocking
import kr.fenteto.core.model.CleanupAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AndroidModeCoordinatorTest {
    /**
     * An action succeeds unless its package is in failing, and each call appends a line such as
     * "kill com.a" to calls.
     */
    private class FakeDevice(
        override var sdkInt: Int = 33,
        var status: ShizukuStatus = ShizukuStatus.NOT_INSTALLED,
        var dumpsys: String? = null,
        val failing: Set<String> = emptySet(),
    ) : PlatformVersionProvider, BasicSystemActions, ShizukuGateway {
        override val selfPackageName = "kr.fenteto.app"
        val calls = mutableListOf<String>()
        override fun killBackgroundProcesses(packageName: String) = (packageName !in failing).also { calls += "kill $packageName" }
        override fun openAppDetailsSettings(packageName: String) { calls += "info $packageName" }
        override fun currentStatus() = status
        /** A failed read means the server went away, as the real gateway then reports. */
        override suspend fun readDumpsysMeminfo() = dumpsys.also { if (it == null) status = ShizukuStatus.NOT_RUNNING }
        override suspend fun executeKillCommand(packageName: String, forceStop: Boolean) =
            (packageName !in failing).also { calls += "shizuku $packageName $forceStop" }
    }

    /**
     * The same object is passed for all three constructor roles, so changing status during a call
     * is seen by the coordinator.
     */
    private fun coordinator(device: FakeDevice) = AndroidModeCoordinator(device, device, device)

    private val protected = ProtectedPackagesConfig(foregroundPackage = "com.front", userExcludedPackages = setOf("com.excluded"))
    private val selected = setOf("com.b", "com.front", "com.a", "com.excluded", "kr.fenteto.app")

    @Test
    fun planLeavesProtectedAppsOutAndFitsTheMode() {
        val advanced = FakeDevice(status = ShizukuStatus.CONNECTED)
        // With Shizuku connected, com.front, com.excluded and kr.fenteto.app are left out; com.b,
        // which is in the second set, gets force stop true and com.a gets false.
        assertEquals(
            CleanupExecutionPlan.ExecuteKills(CleanupAction.SHIZUKU_KILL, listOf("com.a" to false, "com.b" to true)),
            coordinator(advanced).planAutoCleanup(selected, setOf("com.b"), protected),
        )
        // In basic mode on SDK 33 the same targets use KILL_BACKGROUND, and the flag is false even
        // for com.b.
        assertEquals(
            CleanupExecutionPlan.ExecuteKills(CleanupAction.KILL_BACKGROUND, listOf("com.a" to false, "com.b" to false)),
            coordinator(FakeDevice(sdkInt = 33)).planAutoCleanup(selected, setOf("com.b"), protected),
        )
        // On SDK 34 without Shizuku no kill is planned, only a low-memory message.
        assertEquals(
            CleanupExecutionPlan.NotifyLowMemoryOnly("메모리가 부족합니다"),
            coordinator(FakeDevice(sdkInt = 34)).planAutoCleanup(selected, emptySet(), protected),
        )
    }

    @Test
    fun executionCountsEachTargetAndGoesOnAfterAFailure() = runBlocking {
        val device = FakeDevice(status = ShizukuStatus.CONNECTED, failing = setOf("com.a"))
        // com.a fails but com.b is still tried, so the result records 2 targets with one success
        // and one failure.
        val result = coordinator(device).executeCleanupPlan(
            CleanupExecutionPlan.ExecuteKills(CleanupAction.SHIZUKU_KILL, listOf("com.a" to false, "com.b" to true)),
        )
        assertEquals(CleanupBatchExecutionResult(CleanupAction.SHIZUKU_KILL, 2, 1, 1), result)
        // Each target's own force flag reaches executeKillCommand, in plan order.
        assertEquals(listOf("shizuku com.a false", "shizuku com.b true"), device.calls)
        // A notify-only plan touches no package and passes its message through.
        val notify = coordinator(device).executeCleanupPlan(CleanupExecutionPlan.NotifyLowMemoryOnly("m"))
        assertEquals(0, notify.targets)
        assertEquals("m", notify.notificationMessage)
    }

    @Test
    fun appListRowsGetTheirActionProtectionAndOrderByMode() = runBlocking {
        val apps = listOf(InstalledAppMeta("com.a", "Alpha"), InstalledAppMeta("com.front", "Front"), InstalledAppMeta("com.b", "Beta"))
        // com.b appears twice, its :remote process included, and com.extra is known only from
        // dumpsys, not from apps.
        val advanced = FakeDevice(status = ShizukuStatus.CONNECTED, dumpsys = "Total PSS by process:\n  2,000K: com.b (pid 2)\n  1,000K: com.b:remote (pid 3)\n  500K: com.extra (pid 4)\n")
        val policy = coordinator(advanced).buildAppListScreenPolicy(apps, protected, emptySet(), setOf("com.b", "com.front"), false, 0L, 1L)
        assertEquals(OperatingMode.ADVANCED_SHIZUKU, policy.operatingMode)
        // Rows with dumpsys data lead, com.b then com.extra, then com.a, and the protected
        // foreground app comes last.
        assertEquals(listOf("com.b", "com.extra", "com.a", "com.front"), policy.items.map { it.packageName })
        // com.b is in the force-stop set and gets SHIZUKU_FORCE_STOP; com.front is in that set
        // too, but its protection disables it.
        assertEquals(listOf(AppPrimaryAction.SHIZUKU_FORCE_STOP, AppPrimaryAction.SHIZUKU_AM_KILL, AppPrimaryAction.SHIZUKU_AM_KILL, AppPrimaryAction.PROTECTED_DISABLED), policy.items.map { it.primaryAction })
        // Two processes, com.b and com.b:remote, are merged into one row.
        assertEquals(2, policy.items[0].processCount)
        assertNull(policy.android14RestrictionNotice)

        // A Shizuku that drops while reading falls back to the basic mode of the SDK, ordered by use.
        advanced.dumpsys = null
        val used = apps.map { if (it.packageName == "com.b") it.copy(lastTimeUsedMillis = 5L) else it }
        val dropped = coordinator(advanced).buildAppListScreenPolicy(used, protected, setOf("com.a"), setOf("com.b"), true, 0L, 1L)
        assertEquals(OperatingMode.BASIC_ANDROID_13_OR_LOWER, dropped.operatingMode)
        // In this order the foreground app leads, then com.b, the one with a lastTimeUsedMillis of
        // 5, then com.a.
        assertEquals(listOf("com.front", "com.b", "com.a"), dropped.items.map { it.packageName })
        assertEquals(AppPrimaryAction.KILL_BACKGROUND, dropped.items[1].primaryAction)
        // com.a is in the auto-cleanup set given as the third argument.
        assertEquals(true, dropped.items[2].isInAutoCleanupList)
        assertEquals("지금 앞에 있는 앱", dropped.items[0].protectionReason)
    }

    @Test
    fun singleActionsRefuseProtectedAppsAndShellCommandsTakeOnlyPackageNames() = runBlocking {
        val device = FakeDevice(sdkInt = 33)
        val row = AppListItemModel("com.front", "Front", null, true, null, null, false, false, false, false, null, AppPrimaryAction.KILL_BACKGROUND)
        // The row asks for a background kill of com.front, but the foreground app is refused
        // before any call reaches the device.
        assertFalse(coordinator(device).performSingleAppAction(row, protected))
        assertEquals(emptyList<String>(), device.calls)
        // Surrounding spaces are trimmed, and the flag picks am kill or am force-stop.
        assertEquals(listOf("am", "kill", "com.example.app"), AndroidModeCoordinator.buildShizukuShellKillCommand(" com.example.app ", false))
        assertEquals(listOf("am", "force-stop", "com.x"), AndroidModeCoordinator.buildShizukuShellKillCommand("com.x", true))
        // A name carrying shell characters such as ";" is rejected rather than passed on, and so
        // is a blank name.
        assertThrows(IllegalArgumentException::class.java) { AndroidModeCoordinator.buildShizukuShellKillCommand("com.x; reboot", false) }
        assertThrows(IllegalArgumentException::class.java) { AndroidModeCoordinator.buildShizukuShellKillCommand("  ", true) }
        // A JUnit test method must return Unit, and without this line the runBlocking block would
        // end on assertThrows's result.
        Unit
    }

    @Test
    fun protectionReasonsFollowTheirOrder() {
        // com.launcher is both the foreground app and a launcher, and com.ime is both the keyboard
        // and user-excluded, so each pair shows which reason wins.
        val config = ProtectedPackagesConfig(
            foregroundPackage = "com.launcher", launcherPackages = setOf("com.launcher", "com.home"),
            defaultImePackage = "com.ime", userExcludedPackages = setOf("kr.fenteto.app", "com.ime", "com.user"),
        )
        // Self wins even though kr.fenteto.app is also in the user-excluded set.
        assertEquals("이 앱 자신", config.protectionReason("kr.fenteto.app"))
        assertEquals("지금 앞에 있는 앱", config.protectionReason("com.launcher"))
        // The system UI package is protected without being named in the config.
        assertEquals("시스템 UI", config.protectionReason("com.android.systemui"))
        assertEquals("홈 화면", config.protectionReason("com.home"))
        assertEquals("기본 키보드", config.protectionReason("com.ime"))
        assertEquals("정리 제외 목록", config.protectionReason("com.user"))
        // A default config gives an unrelated package no reason at all.
        assertNull(ProtectedPackagesConfig().protectionReason("com.other"))
    }
}

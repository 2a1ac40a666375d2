/*
 * Checks that AppSettingsRepository keeps rule numbers in range whether they were written through
 * its setters or put straight into the DataStore in other number types, and that its per-package
 * map and set update as expected. The repository is fetched through a getter on each use, so it
 * always belongs to the app the device rule set up for the current test.
 */
package kr.fenteto.app.data.prefs

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport
import kr.fenteto.core.model.CleanupAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsRepositoryTest {
    private val repository get() = AppTestSupport.app.repository.settingsRepository

    @get:Rule
    val device = AppTestSupport.device()

    @Test
    fun ruleNumbersAreClampedOnWriteAndOnRead() = runBlocking {
        // Clamped on write: 120 becomes 99, -3 becomes 0 and 500 becomes 180; a background period
        // of 45 is stored as 30.
        repository.updateRuleNumbers(usedPercentAtLeast = 120, forMinutes = -3, cooldownMinutes = 500)
        repository.setBackgroundPeriodMinutes(45)
        var settings = repository.getSnapshot()
        assertEquals(listOf(99, 0, 180, 30), listOf(settings.usedPercentAtLeast, settings.forMinutes, settings.cooldownMinutes, settings.backgroundPeriodMinutes))

        // Values written some other way, in other number types, are truncated and clamped on read.
        AppTestSupport.app.fenteToDataStore.edit {
            // The int entry is removed first, so only the double under the same key name remains
            // to be read.
            it.remove(intPreferencesKey(AppSettingsRepository.KEY_USED_PERCENT))
            // 40.9 comes back as 50: truncated, then raised to the lower bound for this field.
            it[doublePreferencesKey(AppSettingsRepository.KEY_USED_PERCENT)] = 40.9
            // A numeric string is parsed and truncated, so "12.7" reads as 12.
            it[stringPreferencesKey(AppSettingsRepository.KEY_FOR_MINUTES)] = "12.7"
            // A cooldown of 0 reads as 1, its lower bound.
            it[intPreferencesKey(AppSettingsRepository.KEY_COOLDOWN_MINUTES)] = 0
            it[intPreferencesKey(AppSettingsRepository.KEY_BG_PERIOD_MINUTES)] = 60
            // Text that is not JSON reads as an empty map instead of raising an error.
            it[stringPreferencesKey("leak_notified_json")] = "not json"
        }
        settings = repository.getSnapshot()
        assertEquals(listOf(50, 12, 1, 60), listOf(settings.usedPercentAtLeast, settings.forMinutes, settings.cooldownMinutes, settings.backgroundPeriodMinutes))
        assertEquals(emptyMap<String, Long>(), settings.leakNotifiedEpochMap)

        repository.recordLeakNotificationSent("com.a", 5L)
        repository.toggleAutoCleanupPackage("com.a", true)
        repository.toggleAutoCleanupPackage("com.b", true)
        // Adding then removing com.a leaves only com.b; the leak notification time for com.a is
        // kept separately and stays.
        repository.toggleAutoCleanupPackage("com.a", false)
        settings = repository.getSnapshot()
        assertEquals(mapOf("com.a" to 5L), settings.leakNotifiedEpochMap)
        assertEquals(setOf("com.b"), settings.autoCleanupPackages)
        // With Shizuku connected, the rule built from these settings names only the Shizuku kill
        // action.
        assertEquals(listOf(CleanupAction.SHIZUKU_KILL.wireValue), settings.toCleanupRule(isShizukuConnected = true).actionNames)
    }
}

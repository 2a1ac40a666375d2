/*
 * Stores the app's cleanup settings in a Preferences DataStore and exposes them as a Flow of
 * UserSettingsState. Reads go through settingsFlow, which clamps the numeric rules, limits the
 * background period to 15, 30 or 60, and decodes the leak-notification JSON map, using defaults
 * when data is missing or unreadable. Each writer runs one DataStore edit transaction and applies
 * the same limits before storing. After an edit completes, the flow emits the new state. Package
 * sets and the leak map are read and rewritten inside the edit block, so edits running one after
 * another build on each other's results.
 */
package kr.fenteto.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The delegate gives one shared DataStore per process; opening a second instance on
 * "fenteto_settings" would throw.
 */
val Context.fenteToDataStore: DataStore<Preferences> by preferencesDataStore(name = "fenteto_settings")

class AppSettingsRepository(
    private val appContext: Context,
) {

    // Typed keys for direct reads and writes. The five numeric and boolean keys reuse the
    // companion's string names, so readTruncatedInt finds the same entries by name.
    private object Keys {
        val AUTO_ENABLED: Preferences.Key<Boolean> = booleanPreferencesKey(KEY_AUTO_ENABLED)

        val USED_PERCENT: Preferences.Key<Int> = intPreferencesKey(KEY_USED_PERCENT)

        val FOR_MINUTES: Preferences.Key<Int> = intPreferencesKey(KEY_FOR_MINUTES)

        val COOLDOWN_MINUTES: Preferences.Key<Int> = intPreferencesKey(KEY_COOLDOWN_MINUTES)

        val BG_PERIOD_MINUTES: Preferences.Key<Int> = intPreferencesKey(KEY_BG_PERIOD_MINUTES)

        val AUTO_PACKAGES: Preferences.Key<Set<String>> =
            stringSetPreferencesKey("auto_cleanup_packages")

        val EXCLUDED_PACKAGES: Preferences.Key<Set<String>> =
            stringSetPreferencesKey("excluded_packages")

        val FORCE_STOP_PACKAGES: Preferences.Key<Set<String>> =
            stringSetPreferencesKey("force_stop_packages")

        val LEAK_NOTIFIED_JSON: Preferences.Key<String> =
            stringPreferencesKey("leak_notified_json")

        val LAST_LOW_MEMORY_ALERT_EPOCH: Preferences.Key<Long> =
            longPreferencesKey("last_low_memory_alert_epoch")
    }

    // Key names are public constants, so a name-based lookup such as readTruncatedInt matches the
    // typed keys exactly.
    companion object {
        const val KEY_AUTO_ENABLED = "auto_cleanup_enabled"
        const val KEY_USED_PERCENT = "used_percent_at_least"
        const val KEY_FOR_MINUTES = "for_minutes"
        const val KEY_COOLDOWN_MINUTES = "cooldown_minutes"
        const val KEY_BG_PERIOD_MINUTES = "bg_period_minutes"

        /** 저장된 숫자 값을 형식과 관계없이 Int로 읽고, 읽을 수 없으면 기본값을 돌려준다 */
        fun readTruncatedInt(prefs: Preferences, keyName: String, defaultValue: Int): Int {
            // Looks the entry up by name instead of by typed key, so the value is found whatever
            // type it was stored as.
            val map = prefs.asMap()
            val raw = map.entries.firstOrNull { it.key.name == keyName }?.value
            // A stored Double 72.9 gives 72, a String "40.5" gives 40, and a String "abc", a
            // Boolean or a missing entry gives defaultValue.
            return when (raw) {
                is Int -> raw
                is Long -> raw.toInt()
                is Double -> raw.toInt()
                is Float -> raw.toInt()
                is Number -> raw.toInt()
                is String -> raw.toDoubleOrNull()?.toInt() ?: defaultValue
                else -> defaultValue
            }
        }
    }

    // One Json instance is shared by the flow's decoder and recordLeakNotificationSent, so reads
    // and writes use the same format.
    private val json = Json { ignoreUnknownKeys = true }

    // Preferences has no map type, so the leak map is kept as one JSON object from package name to
    // epoch millis.
    private val leakMapSerializer = MapSerializer(String.serializer(), Long.serializer())

    // Each collector gets a fresh mapping of the current preferences and of every later change.
    // Nothing is cached in this class.
    val settingsFlow: Flow<UserSettingsState> =
        appContext.fenteToDataStore.data.map { prefs ->
            val bgRaw = readTruncatedInt(prefs, KEY_BG_PERIOD_MINUTES, 30)
            // Only 15, 30 or 60 are kept. A stored 45 or a missing key becomes 30.
            val bgPeriod =
                if (bgRaw in setOf(15, 30, 60)) bgRaw else 30

            val leakRaw = prefs[Keys.LEAK_NOTIFIED_JSON]
            // A missing key and JSON that fails to decode both give an empty map.
            val leakMap: Map<String, Long> =
                leakRaw?.let { runCatching { json.decodeFromString(leakMapSerializer, it) }.getOrNull() }
                    ?: emptyMap()

            // Numbers are clamped again on read, so stored values outside the setters' ranges
            // still come out in range. For example, a used percent of 120 reads as 99, and a
            // cooldown of 0 reads as 1.
            UserSettingsState(
                autoCleanupEnabled = prefs[Keys.AUTO_ENABLED] ?: false,
                usedPercentAtLeast =
                    readTruncatedInt(prefs, KEY_USED_PERCENT, 85)
                        .coerceIn(50, 99),
                forMinutes =
                    readTruncatedInt(prefs, KEY_FOR_MINUTES, 0)
                        .coerceIn(0, 30),
                cooldownMinutes =
                    readTruncatedInt(prefs, KEY_COOLDOWN_MINUTES, 10)
                        .coerceIn(1, 180),
                backgroundPeriodMinutes = bgPeriod,
                autoCleanupPackages = prefs[Keys.AUTO_PACKAGES] ?: emptySet(),
                excludedPackages = prefs[Keys.EXCLUDED_PACKAGES] ?: emptySet(),
                forceStopPackages = prefs[Keys.FORCE_STOP_PACKAGES] ?: emptySet(),
                leakNotifiedEpochMap =
                    leakMap,
                lastLowMemoryAlertEpochMillis = prefs[Keys.LAST_LOW_MEMORY_ALERT_EPOCH],
            )
        }

    // Returns the current settings once. It suspends until DataStore has loaded its data.
    suspend fun getSnapshot(): UserSettingsState = settingsFlow.first()

    suspend fun setAutoCleanupEnabled(enabled: Boolean) {
        appContext.fenteToDataStore.edit { prefs ->
            prefs[Keys.AUTO_ENABLED] = enabled
        }
    }

    // All three numbers are written in one transaction, so the flow never emits a state where only
    // some of them changed. Passing (40, 45, 500) stores 50, 30 and 180.
    suspend fun updateRuleNumbers(
        usedPercentAtLeast: Int,
        forMinutes: Int,
        cooldownMinutes: Int,
    ) {
        appContext.fenteToDataStore.edit { prefs ->
            prefs[Keys.USED_PERCENT] = usedPercentAtLeast.coerceIn(50, 99)
            prefs[Keys.FOR_MINUTES] = forMinutes.coerceIn(0, 30)
            prefs[Keys.COOLDOWN_MINUTES] = cooldownMinutes.coerceIn(1, 180)
        }
    }

    /** 15, 30, 60 외의 값은 30으로 저장 */
    suspend fun setBackgroundPeriodMinutes(minutes: Int) {
        // Uses the same check as the read side, so the stored value and the emitted value agree.
        val safe = if (minutes in setOf(15, 30, 60)) minutes else 30
        appContext.fenteToDataStore.edit { prefs ->
            prefs[Keys.BG_PERIOD_MINUTES] = safe
        }
    }

    // The set is read and rewritten inside edit, so toggles run one at a time. Adding a name that
    // is already present, or removing one that is absent, leaves the contents the same but still
    // writes the set.
    suspend fun toggleAutoCleanupPackage(packageName: String, include: Boolean) {
        appContext.fenteToDataStore.edit { prefs ->
            val mutable = (prefs[Keys.AUTO_PACKAGES] ?: emptySet()).toMutableSet()
            if (include) {
                mutable.add(packageName)
            } else {
                mutable.remove(packageName)
            }
            prefs[Keys.AUTO_PACKAGES] = mutable
        }
    }

    // Same read-and-rewrite pattern as toggleAutoCleanupPackage, applied to the excluded set.
    suspend fun toggleExcludedPackage(packageName: String, exclude: Boolean) {
        appContext.fenteToDataStore.edit { prefs ->
            val mutable = (prefs[Keys.EXCLUDED_PACKAGES] ?: emptySet()).toMutableSet()
            if (exclude) {
                mutable.add(packageName)
            } else {
                mutable.remove(packageName)
            }
            prefs[Keys.EXCLUDED_PACKAGES] = mutable
        }
    }

    // Same read-and-rewrite pattern, applied to the force-stop set.
    suspend fun toggleForceStopPackage(packageName: String, forceStop: Boolean) {
        appContext.fenteToDataStore.edit { prefs ->
            val mutable = (prefs[Keys.FORCE_STOP_PACKAGES] ?: emptySet()).toMutableSet()
            if (forceStop) {
                mutable.add(packageName)
            } else {
                mutable.remove(packageName)
            }
            prefs[Keys.FORCE_STOP_PACKAGES] = mutable
        }
    }

    // Decodes the whole map, overwrites this package's entry with the given time, and re-encodes
    // it. If the stored JSON cannot be decoded, the new map holds only this package.
    suspend fun recordLeakNotificationSent(packageName: String, epochMillis: Long) {
        appContext.fenteToDataStore.edit { prefs ->
            val prevRaw = prefs[Keys.LEAK_NOTIFIED_JSON]
            val prev: MutableMap<String, Long> =
                (
                    prevRaw?.let {
                        runCatching { json.decodeFromString(leakMapSerializer, it) }.getOrNull()
                    } ?: emptyMap()
                ).toMutableMap()
            prev[packageName] = epochMillis
            prefs[Keys.LEAK_NOTIFIED_JSON] = json.encodeToString(leakMapSerializer, prev)
        }
    }

    // Keeps only the latest alert time. The flow reports null until this is first called.
    suspend fun recordLowMemoryAlertSent(epochMillis: Long) {
        appContext.fenteToDataStore.edit { prefs ->
            prefs[Keys.LAST_LOW_MEMORY_ALERT_EPOCH] = epochMillis
        }
    }
}

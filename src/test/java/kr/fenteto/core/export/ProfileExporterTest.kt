/*
 * Covers the lenient reading and clamped writing of the percent in CleanupRule, and
 * ProfileExporter's profile building, JSON round trip, CSV output and file naming. The Json
 * instance ignores unknown keys so that a rule can be decoded from a single field. A fixed t0 and
 * the UTC zone make every timestamp and file name predictable.
 */
package kr.fenteto.core.export

import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupRule
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.model.ProcessMemoryPoint
import kr.fenteto.core.model.TimedMemorySample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileExporterTest {
    private val utc = ZoneOffset.UTC
    private val t0 = 1_700_000_000_000L

    @Test
    fun percentInRulesIsReadLenientlyAndWrittenClamped() {
        val json = Json { ignoreUnknownKeys = true }
        // Wraps one value in a one-field rule document, so only the percent parsing is exercised.
        fun read(value: String) = json.decodeFromString(CleanupRule.serializer(), """{"usedPercentAtLeast": $value}""").usedPercentAtLeast
        // 85.9 truncates to 85 and a quoted "90" is parsed; null and non-numeric text fall back to
        // 85.
        assertEquals(85, read("85.9"))
        assertEquals(90, read("\"90\""))
        assertEquals(85, read("null"))
        assertEquals(85, read("\"high\""))
        // 1e12 is clamped to 99, and 0.4 truncates to 0 and is raised to the minimum of 1.
        assertEquals(99, read("1e12"))
        assertEquals(1, read("0.4"))
        assertTrue(json.encodeToString(CleanupRule.serializer(), CleanupRule(usedPercentAtLeast = 150)).contains("\"usedPercentAtLeast\":99"))
        // actionNames is written under the JSON key actions.
        assertTrue(json.encodeToString(CleanupRule.serializer(), CleanupRule(actionNames = listOf("shizukuKill"))).contains("\"actions\":[\"shizukuKill\"]"))
    }

    @Test
    fun profileRoundTripsThroughJsonInTimeOrder() {
        // The samples are given newest first; the profile is expected to list them in time order.
        val samples = listOf(
            TimedMemorySample(t0 + 2_000L, 1_000L, 251L, 74.99, thresholdBytes = 50L),
            TimedMemorySample(t0, 1_000L, 250L, 75.0, lowMemory = true),
        )
        // Three points one minute apart share the key com.a and differ only in name.
        val points = (0 until 3).map { ProcessMemoryPoint(t0 + it * 60_000L, "com.a", "A$it", 1, 10L + it) }
        val cleanup = CleanupRecord(t0, CleanupTrigger.AUTO, listOf(CleanupAction.SHIZUKU_KILL), 1_000L, 200L, 300L, 2, 1, "note", 280L)
        val profile = ProfileExporter.buildAndroidProfile(
            deviceModel = "M", deviceOs = "Android 15", deviceTotalBytes = 1_000L, createdAtEpochMillis = t0 + 5_000L,
            rangeFromEpochMillis = t0, rangeToEpochMillis = t0 + 5_000L, intervalSec = 2, samples = samples,
            processPoints = points, cleanups = listOf(cleanup), bootEpochMillis = 0L, zoneId = utc,
        )
        val text = ProfileExporter.encodeProfileToJson(profile)
        assertEquals(profile, ProfileExporter.decodeProfileFromJson(text))
        // t0 is 2023-11-14T22:13:20Z, and the second sample comes 2 s later.
        assertEquals(listOf("2023-11-14T22:13:20Z", "2023-11-14T22:13:22Z"), profile.samples.map { it.t })
        // 74.99 becomes 74.9, so the percent is truncated to one decimal.
        assertEquals(74.9, profile.samples[1].usedPercent, 0.0)
        // After sorting, index 0 is the t0 sample, the one given lowMemory = true.
        assertEquals(true, profile.samples[0].extra.lowMemory)
        assertTrue(text.contains("\"key\": \"com.a\""))
        // The three points become one process, named after the latest point, A2.
        assertEquals("A2", profile.processes.single().name)
        // freedBytes is 300 after minus 200 before, so 100.
        assertEquals(100L, profile.cleanups.single().freedBytes)
        assertEquals(listOf("shizukuKill"), profile.cleanups.single().actions)
    }

    @Test
    fun csvHasAHeaderAndOneRoundedRowPerSampleAndExportsNeverOverwrite() {
        val csv = ProfileExporter.exportSamplesToCsv(listOf(TimedMemorySample(t0, 1_000L, 250L, 75.06)), utc)
        // 75.06 is written as 75.0; empty lines, such as one left by a trailing newline, are
        // dropped before comparing.
        assertEquals(listOf("t,totalBytes,availableBytes,usedPercent", "2023-11-14T22:13:20Z,1000,250,75.0"), csv.lines().filter { it.isNotEmpty() })
        assertEquals("fenteto-android-20231114-221320.json", ProfileExporter.buildJsonFileName(t0, utc))

        val dir = Files.createTempDirectory("exports").toFile()
        File(dir, "a.b.json").writeText("x")
        File(dir, "a.b-2.json").writeText("x")
        // With a.b.json and a.b-2.json taken, the next free name is a.b-3.json; the suffix goes
        // before the last extension, not after the first dot.
        assertEquals("a.b-3.json", ProfileExporter.resolveNonCollidingFile(dir, "a.b.json").name)
        dir.deleteRecursively()
    }
}

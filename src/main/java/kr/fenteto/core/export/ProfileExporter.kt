/*
 * Turns recorded memory samples, per-package process points and cleanup records into a
 * FenteToProfile, which can be written as pretty-printed JSON and read back through the same
 * shared Json settings. Samples can also be written as a four-column CSV. Every list is sorted by
 * epochMillis before conversion, so output order does not depend on input order. All timestamps go
 * through MemoryFormatter with the caller's ZoneId. The object holds no mutable state; the
 * filename helpers and resolveNonCollidingFile pick where an export is written.
 */
package kr.fenteto.core.export

import java.io.File
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.leak.LeakDetector
import kr.fenteto.core.model.AndroidSampleExtra
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.FenteToProfile
import kr.fenteto.core.model.ProcessMemoryPoint
import kr.fenteto.core.model.ProfileAppInfo
import kr.fenteto.core.model.ProfileCleanup
import kr.fenteto.core.model.ProfileDeviceInfo
import kr.fenteto.core.model.ProfileProcess
import kr.fenteto.core.model.ProfileProcessSample
import kr.fenteto.core.model.ProfileRange
import kr.fenteto.core.model.ProfileSample
import kr.fenteto.core.model.TimedMemorySample

/**
 * Builds, serialises and deserialises FenteTo profiles and CSV exports,
 * and resolves file names for them.
 */
object ProfileExporter {

    /**
     * Both encode and decode use these settings. encodeDefaults means properties left at their
     * default values still appear in the output, and ignoreUnknownKeys lets decoding accept JSON
     * that has fields this model lacks.
     */
    val jsonFormat: Json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = true
        explicitNulls = true  // null fields are written as "field": null
        ignoreUnknownKeys = true
    }

    // ------------------------------------------------------------------
    // JSON filename helpers
    // ------------------------------------------------------------------

    /**
     * Builds the JSON export filename.
     *
     * Format: `fenteto-{platform}-{timestamp}.json`
     */
    fun buildJsonFileName(
        createdAtEpochMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
        platform: String = "android",
    ): String {
        // Only the extension differs from buildCsvFileName, so a JSON and a CSV export made with
        // the same millis and zone share the same stem.
        val ts = MemoryFormatter.formatFileTimestamp(createdAtEpochMillis, zoneId)
        return "fenteto-$platform-$ts.json"
    }

    /**
     * Builds the CSV export filename.
     *
     * Format: `fenteto-{platform}-{timestamp}.csv`
     */
    fun buildCsvFileName(
        createdAtEpochMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
        platform: String = "android",
    ): String {
        // This uses the same timestamp formatting as buildJsonFileName.
        val ts = MemoryFormatter.formatFileTimestamp(createdAtEpochMillis, zoneId)
        return "fenteto-$platform-$ts.csv"
    }

    /**
     * Resolves a non-colliding [File] inside [directory] for [baseFileName].
     *
     * If the file does not exist, it is returned as-is.
     * Otherwise `-2`, `-3`, … suffixes are tried until a free name is found.
     */
    fun resolveNonCollidingFile(directory: File, baseFileName: String): File {
        // Creates the directory and any missing parents before the existence checks. Its boolean
        // result is not examined.
        directory.mkdirs()
        val initial = File(directory, baseFileName)
        if (!initial.exists()) return initial
        // Splitting at the last dot keeps only the final extension. For example,
        // "fenteto-android-X.json" gives stem "fenteto-android-X" and ext ".json", so the first
        // candidate is "fenteto-android-X-2.json". A name without a dot gets the suffix at its
        // end.
        val dotIdx = baseFileName.lastIndexOf('.')
        val stem = if (dotIdx >= 0) baseFileName.substring(0, dotIdx) else baseFileName
        val ext = if (dotIdx >= 0) baseFileName.substring(dotIdx) else ""
        var suffix = 2
        // Returns the first name that is free when checked; no file is created here, so the caller
        // must write it.
        while (true) {
            val candidate = File(directory, "$stem-$suffix$ext")
            if (!candidate.exists()) return candidate
            suffix++
        }
    }

    // ------------------------------------------------------------------
    // Profile builder
    // ------------------------------------------------------------------

    /**
     * Builds a [FenteToProfile] from live observation data.
     *
     * All timestamps are encoded as ISO 8601 with the UTC offset of [zoneId].
     */
    fun buildAndroidProfile(
        appVersion: String = "0.3.0",
        deviceModel: String,
        deviceOs: String,
        deviceTotalBytes: Long,
        createdAtEpochMillis: Long,
        rangeFromEpochMillis: Long,
        rangeToEpochMillis: Long,
        intervalSec: Int,
        samples: List<TimedMemorySample>,
        processPoints: List<ProcessMemoryPoint>,
        cleanups: List<CleanupRecord>,
        bootEpochMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): FenteToProfile {
        // Samples become ascending in time. usedPercent is rounded to one decimal, and the
        // Android-only fields go into AndroidSampleExtra.
        val profileSamples = samples.sortedBy { it.epochMillis }.map { s ->
            ProfileSample(
                t = MemoryFormatter.formatIsoOffset(s.epochMillis, zoneId),
                totalBytes = s.totalBytes,
                availableBytes = s.availableBytes,
                usedPercent = MemoryFormatter.roundToOneDecimal(s.usedPercent),
                extra = AndroidSampleExtra(
                    thresholdBytes = s.thresholdBytes,
                    lowMemory = s.lowMemory,
                    cachedBytes = s.cachedBytes,
                    swapTotalBytes = s.swapTotalBytes,
                    swapFreeBytes = s.swapFreeBytes,
                ),
            )
        }

        // Each group holds all points for one packageName; groupBy never yields an empty list.
        val processGroups = processPoints.groupBy { it.packageName }
        // Packages are ranked by their peak pssBytes, highest first. For example, a package
        // peaking at 500 MB comes before one peaking at 300 MB, whatever their latest values.
        val ranked = processGroups.entries.sortedByDescending { (_, pts) ->
            pts.maxOfOrNull { it.pssBytes } ?: 0L
        }

        val profileProcesses = ranked.map { (pkg, pts) ->
            val sorted = pts.sortedBy { it.epochMillis }
            // The time passed to LeakDetector as "now" is the latest of the creation time, the
            // range end and the newest point. For example, created=1000, rangeTo=900 and last
            // point=1200 give 1200, so the evaluation time never precedes the data.
            val evalTs = maxOf(createdAtEpochMillis, maxOf(rangeToEpochMillis, sorted.last().epochMillis))
            val trend = LeakDetector.evaluate(
                epochAndBytes = sorted.map { it.epochMillis to it.pssBytes },
                nowEpochMillis = evalTs,
                bootEpochMillis = bootEpochMillis,
                totalBytes = deviceTotalBytes,
            )
            // The display name comes from the newest point. The two positional nulls leave those
            // per-sample fields empty, and processCount and pssBytes are copied from each point.
            ProfileProcess(
                key = pkg,
                name = sorted.last().displayName,
                samples = sorted.map { pt ->
                    ProfileProcessSample(
                        MemoryFormatter.formatIsoOffset(pt.epochMillis, zoneId),
                        pt.processCount,
                        null,
                        null,
                        pt.pssBytes,
                    )
                },
                leakSuspect = trend.isSuspect,
            )
        }

        // Cleanups are sorted by time, and the trigger and each action are stored as their
        // wireValue strings rather than as enum objects.
        val profileCleanups = cleanups.sortedBy { it.epochMillis }.map { rec ->
            ProfileCleanup(
                MemoryFormatter.formatIsoOffset(rec.epochMillis, zoneId),
                rec.trigger.wireValue,
                rec.actions.map { it.wireValue },
                rec.beforeAvailableBytes,
                rec.afterAvailableBytes,
                rec.freedBytes,
                rec.availableAfter90sBytes,
                rec.targets,
                rec.failed,
                null,
                rec.note,
                null,
            )
        }

        // The first five positional arguments are fixed constants. The range is taken from the
        // caller's bounds, not derived from the samples, so samples may fall outside it.
        return FenteToProfile(
            "fenteto-profile",
            1,
            "android",
            "full",
            null,
            app = ProfileAppInfo("FenteTo", appVersion),
            device = ProfileDeviceInfo(model = deviceModel, os = deviceOs, totalBytes = deviceTotalBytes),
            createdAt = MemoryFormatter.formatIsoOffset(createdAtEpochMillis, zoneId),
            range = ProfileRange(
                from = MemoryFormatter.formatIsoOffset(rangeFromEpochMillis, zoneId),
                to = MemoryFormatter.formatIsoOffset(rangeToEpochMillis, zoneId),
            ),
            intervalSec = intervalSec,
            samples = profileSamples,
            processes = profileProcesses,
            cleanups = profileCleanups,
        )
    }

    // ------------------------------------------------------------------
    // JSON encode / decode
    // ------------------------------------------------------------------

    /**
     * Serialises [profile] to pretty-printed JSON.
     */
    fun encodeProfileToJson(profile: FenteToProfile): String =
        jsonFormat.encodeToString(FenteToProfile.serializer(), profile)

    /**
     * Deserialises a [FenteToProfile] from [jsonText].
     *
     * Unknown fields are ignored.
     */
    fun decodeProfileFromJson(jsonText: String): FenteToProfile =
        jsonFormat.decodeFromString(FenteToProfile.serializer(), jsonText)

    // ------------------------------------------------------------------
    // CSV export
    // ------------------------------------------------------------------

    /**
     * Serialises [samples] to CSV text.
     *
     * Header: `t,totalBytes,availableBytes,usedPercent`
     * Each row uses ISO 8601 timestamp with the UTC offset of [zoneId].
     * `usedPercent` is rounded to 1 decimal place.
     */
    fun exportSamplesToCsv(
        samples: List<TimedMemorySample>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): String = buildString {
        // The header is always written, so an empty list yields one header line. Only the four
        // core fields are exported; the Android extra fields and process data are not.
        appendLine("t,totalBytes,availableBytes,usedPercent")
        samples.sortedBy { it.epochMillis }.forEach { s ->
            val t = MemoryFormatter.formatIsoOffset(s.epochMillis, zoneId)
            val pct = MemoryFormatter.roundToOneDecimal(s.usedPercent)
            append(t).append(',')
            append(s.totalBytes).append(',')
            append(s.availableBytes).append(',')
            append(pct)
            // Each row ends with a line break, so the text always ends with a newline.
            appendLine()
        }
    }
}

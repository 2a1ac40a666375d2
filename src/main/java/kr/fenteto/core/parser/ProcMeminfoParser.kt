/*
 * Reads "Label: value kB" lines into a label-to-bytes map, then picks out a few memory and swap
 * fields as a snapshot, or returns null when nothing usable is found.
 */
package kr.fenteto.core.parser

object ProcMeminfoParser {
    private val lineRegex = Regex("""^([A-Za-z0-9_()]+):\s+(\d+)(?:\s*(kB|KB))?\s*$""")

    fun parse(rawText: String?): ProcMeminfoSnapshot? {
        if (rawText.isNullOrBlank()) return null

        val values = mutableMapOf<String, Long>()
        rawText.lineSequence().forEach { rawLine ->
            val trimmed = rawLine.trim()
            if (trimmed.isEmpty()) return@forEach

            val match = lineRegex.matchEntire(trimmed) ?: return@forEach
            val label = match.groupValues[1]
            val value = match.groupValues[2].toLongOrNull() ?: return@forEach
            val unit = match.groupValues[3]
            // Values with kB or no unit are multiplied by 1024, so "MemTotal: 8000 kB" gives
            // 8,192,000, and a repeated label keeps its last value.
            values[label] = if (unit.equals("kB", ignoreCase = true) || unit.isEmpty()) {
                value * 1024L
            } else {
                value
            }
        }

        if (values.isEmpty()) return null

        val snapshot = ProcMeminfoSnapshot(
            memTotalBytes = values["MemTotal"],
            memFreeBytes = values["MemFree"],
            memAvailableBytes = values["MemAvailable"],
            cachedBytes = values["Cached"],
            swapTotalBytes = values["SwapTotal"],
            swapFreeBytes = values["SwapFree"],
        )

        // The snapshot is kept only if MemTotal, MemAvailable, Cached, SwapTotal or SwapFree was
        // found.
        val hasAnyTargetField = snapshot.memTotalBytes != null ||
            snapshot.memAvailableBytes != null ||
            snapshot.cachedBytes != null ||
            snapshot.swapTotalBytes != null ||
            snapshot.swapFreeBytes != null

        return snapshot.takeIf { hasAnyTargetField }
    }
}

/*
 * Turns meminfo text into per-process PSS entries and per-package totals. parseProcesses scans the
 * lines, tracks whether it is inside the section whose header names processes, and converts each
 * matching line into an entry sized in bytes. parseGroupedByPackage builds on it by grouping those
 * entries under the name given by extractBasePackageName.
 */
package kr.fenteto.core.parser

object DumpsysMeminfoParser {
    /**
     * Matches lines like "  12,345K: com.app:svc (pid 321 / activities)", capturing the size
     * 12,345, the name com.app:svc and the pid 321; the pid part is optional.
     */
    private val processLineRegex =
        Regex("""^\s*([0-9][0-9,]*)\s*(?:K|kB|KB):\s+([^\s(]+)(?:\s+\(pid\s+(\d+)[^)]*\))?.*$""")
    private val sectionHeaderRegex =
        Regex("""^Total PSS by\s+(.+):\s*$""", RegexOption.IGNORE_CASE)

    fun parseProcesses(rawText: String?): List<DumpsysProcessEntry> {
        if (rawText.isNullOrBlank()) return emptyList()

        val result = mutableListOf<DumpsysProcessEntry>()
        var inProcessSection = false
        var sawSectionHeader = false

        for (line in rawText.lineSequence()) {
            val trimmed = line.trim()
            val sectionMatch = sectionHeaderRegex.matchEntire(trimmed)
            // A header naming processes opens the section, and any other header after it ends the
            // scan; headers seen before it only record that sections exist.
            if (sectionMatch != null) {
                sawSectionHeader = true
                val sectionName = sectionMatch.groupValues[1].trim().lowercase()
                if (sectionName.startsWith("process")) {
                    inProcessSection = true
                } else if (inProcessSection) {
                    break
                }
                continue
            }

            // 섹션 헤더가 누락된 텍스트도 수용한다.
            if (!inProcessSection && sawSectionHeader) continue

            if (
                inProcessSection &&
                (trimmed.startsWith("Total RAM:") || trimmed.startsWith("Free RAM:"))
            ) {
                break
            }

            val match = processLineRegex.matchEntire(line) ?: continue
            // Commas are stripped and kilobytes become bytes, so 1,024K gives 1,048,576.
            val pssKb = match.groupValues[1].replace(",", "").toLongOrNull() ?: continue
            val processName = match.groupValues[2].trim()
            val pid = match.groupValues[3].toIntOrNull()
            val packageName = extractBasePackageName(processName)
            result += DumpsysProcessEntry(
                processName = processName,
                packageName = packageName,
                pid = pid,
                pssBytes = pssKb * 1024L,
            )
        }

        return result
    }

    /**
     * Packages come out ordered by summed PSS, largest first, and processes without a pid add
     * nothing to pids.
     */
    fun parseGroupedByPackage(rawText: String?): List<DumpsysPackageSummary> {
        return parseProcesses(rawText)
            .groupBy { it.packageName }
            .map { (packageName, processes) ->
                DumpsysPackageSummary(
                    packageName = packageName,
                    processCount = processes.size,
                    totalPssBytes = processes.sumOf { it.pssBytes },
                    pids = processes.mapNotNull { it.pid },
                )
            }
            .sortedByDescending { it.totalPssBytes }
    }

    /**
     * Returns the part before ':' only when that part contains a dot, so "com.app:svc" gives
     * "com.app" but "zygote:x" stays whole.
     */
    fun extractBasePackageName(processName: String): String {
        val base = processName.substringBefore(':')
        return if (base.contains('.')) base else processName
    }
}

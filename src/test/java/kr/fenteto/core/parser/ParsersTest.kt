/*
 * Checks the two text parsers. DumpsysMeminfoParser reads only the per-process PSS section of
 * dumpsys meminfo, turns K values into bytes and groups sub-processes under their package.
 * ProcMeminfoParser turns /proc/meminfo lines into byte counts.
 */
package kr.fenteto.core.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParsersTest {
    @Test
    fun dumpsysReadsOnlyTheProcessSectionAndMergesSubProcesses() {
        val text = """
            Applications Memory Usage (in Kilobytes):
            Total PSS by process:
                1,234,567K: com.example.app (pid 101 / activities)
                   10,000K: com.example.app:remote (pid 102)
                    5,000K: system (pid 1)
                      900K: com.example.other
            Total PSS by OOM adjustment:
                   99,999K: com.example.hidden (pid 7)
        """.trimIndent()
        val grouped = DumpsysMeminfoParser.parseGroupedByPackage(text)
        // The OOM adjustment section is ignored, so com.example.hidden is absent, and packages
        // keep the order they first appear in.
        assertEquals(listOf("com.example.app", "system", "com.example.other"), grouped.map { it.packageName })
        assertEquals(2, grouped[0].processCount)
        // Commas are stripped and kilobytes multiplied by 1024: (1,234,567 + 10,000) K.
        assertEquals((1_234_567L + 10_000L) * 1024L, grouped[0].totalPssBytes)
        assertEquals(listOf(101, 102), grouped[0].pids)
        // A line without a "(pid N)" part gives no pids.
        assertEquals(emptyList<Int>(), grouped[2].pids)
    }

    @Test
    fun dumpsysStopsAtTheRamSummaryAndAcceptsTextWithoutAHeader() {
        val withSummary = "Total PSS by process:\n  2,048K: com.a.b (pid 5)\nTotal RAM: 8,000,000K\n  4K: com.after.summary\n"
        // Lines after the Total RAM summary are ignored.
        assertEquals(listOf("com.a.b"), DumpsysMeminfoParser.parseProcesses(withSummary).map { it.packageName })
        val headless = "  2,048K: com.a.b (pid 5)\n  1K: com.c.d\n"
        // Without the section header every matching line is read; 2,048K gives 2,097,152 bytes.
        assertEquals(listOf(2_048L * 1024L, 1024L), DumpsysMeminfoParser.parseProcesses(headless).map { it.pssBytes })
        // null input gives an empty list.
        assertEquals(emptyList<DumpsysProcessEntry>(), DumpsysMeminfoParser.parseProcesses(null))
    }

    @Test
    fun procMeminfoReadsKilobytesAndNeedsAKnownField() {
        // A value with no unit is taken as kB (Cached 10 gives 10,240 bytes), but one in B is not
        // read, so SwapFree stays null.
        val snapshot = ProcMeminfoParser.parse("MemTotal:  2048 kB\nMemAvailable: 1024 kB\nCached: 10\nActive(anon): 5 kB\nSwapFree: 7 B\n")!!
        // 2048 kB × 1024 = 2,097,152 bytes.
        assertEquals(2_097_152L, snapshot.memTotalBytes)
        assertEquals(1_048_576L, snapshot.memAvailableBytes)
        assertEquals(10_240L, snapshot.cachedBytes)
        assertNull(snapshot.swapFreeBytes)
        // With none of the fields it stores present, parse returns null.
        assertNull(ProcMeminfoParser.parse("Active(anon): 5 kB\nDirty: 1 kB\n"))
    }
}

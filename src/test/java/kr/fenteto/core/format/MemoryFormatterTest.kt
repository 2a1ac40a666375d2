/*
 * Pins MemoryFormatter's text and arithmetic: one-decimal percentages that are cut and clamped,
 * used percent from total and available bytes, MB and GB labels, the half-percent test for a
 * negligible change, and the cleanup summary line with its optional 90-second part.
 */
package kr.fenteto.core.format

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MemoryFormatterTest {
    private val mb = 1024L * 1024L

    @Test
    fun percentIsTruncatedAndClamped() {
        // 92.49 shows as 92.4 and 99.99 as 99.9, so digits are cut rather than rounded; 120 is
        // capped at 100.0%.
        assertEquals("92.4%", MemoryFormatter.formatPercent(92.49))
        assertEquals("99.9%", MemoryFormatter.formatPercent(99.99))
        assertEquals("100.0%", MemoryFormatter.formatPercent(120.0))
        // NaN shows as 0.0% instead of NaN.
        assertEquals("0.0%", MemoryFormatter.formatPercent(Double.NaN))
        assertEquals(75.0, MemoryFormatter.calculateUsedPercent(8_000L, 2_000L), 0.0)
        // Negative available memory counts as fully used, and a zero total gives 0 instead of
        // dividing by zero.
        assertEquals(100.0, MemoryFormatter.calculateUsedPercent(8_000L, -1L), 0.0)
        assertEquals(0.0, MemoryFormatter.calculateUsedPercent(0L, 2_000L), 0.0)
    }

    @Test
    fun bytesAreLabelledInMegabytesOrGigabytes() {
        assertEquals("0.0 MB", MemoryFormatter.formatBytes(0L))
        assertEquals("512.0 MB", MemoryFormatter.formatBytes(512L * mb))
        // 1023 MB plus 1,000,000 bytes is still under 1024 MB, yet it is labelled 1.0 GB.
        assertEquals("1.0 GB", MemoryFormatter.formatBytes(1023L * mb + 1_000_000L))
        assertEquals("1.5 GB", MemoryFormatter.formatBytes(1536L * mb))
        // Negative sizes use the U+2212 minus sign, not a hyphen.
        assertEquals("\u2212120.0 MB", MemoryFormatter.formatBytes(-120L * mb))
    }

    @Test
    fun changesUnderHalfAPercentAreNegligible() {
        // Half a percent of 200,000 is 1,000: a change of 999 is negligible, while -1,000 is not.
        assertTrue(MemoryFormatter.isNegligibleMemoryChange(999L, 200_000L))
        assertFalse(MemoryFormatter.isNegligibleMemoryChange(-1_000L, 200_000L))
        assertTrue(MemoryFormatter.isNegligibleMemoryChange(0L, 0L))
        // Long.MIN_VALUE against Long.MAX_VALUE still counts as a real change.
        assertFalse(MemoryFormatter.isNegligibleMemoryChange(Long.MIN_VALUE, Long.MAX_VALUE))
    }

    @Test
    fun cleanupOutcomeSaysWhichWayMemoryWentAndAddsTheNinetySecondValue() {
        val total = 1000L * mb
        // 200 MB free of 1000 MB is 80% used and 300 MB afterwards is 70%, so +100 MB; the
        // 90-second reading of 250 MB is reported as +50 MB against the first reading.
        assertEquals(
            "사용 가능 +100.0 MB (정리 전 80.0% → 3초 뒤 70.0%) · 90초 뒤 사용 가능 +50.0 MB",
            MemoryFormatter.formatCleanupOutcome(total, 200L * mb, 300L * mb, 250L * mb),
        )
        // A fall in free memory adds the note that other programs may have used more, and 201 MB
        // at 90 seconds is within half a percent of 200 MB, so it reads as nearly unchanged.
        assertEquals(
            "사용 가능 \u2212100.0 MB (정리 전 80.0% → 3초 뒤 90.0%) · 그사이 다른 프로그램이 더 썼을 수 있음 · 90초 뒤 거의 그대로",
            MemoryFormatter.formatCleanupOutcome(total, 200L * mb, 100L * mb, 201L * mb),
        )
        // A 1 MB gain is under half a percent of 1000 MB, so the nearly-unchanged form is used,
        // and with no 90-second value that part is left off.
        assertEquals(
            "사용 가능 메모리가 거의 그대로 (정리 전 80.0% → 3초 뒤 79.9%)",
            MemoryFormatter.formatCleanupOutcome(total, 200L * mb, 201L * mb),
        )
    }
}

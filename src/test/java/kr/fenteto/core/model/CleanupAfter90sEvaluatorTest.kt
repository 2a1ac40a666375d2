/*
 * Checks when a reading counts as the 90-second value of a cleanup: readings 90 s and 105 s after
 * the actions finished are kept, while one 1 ms past 105 s or one taken before the finish gives
 * null.
 */
package kr.fenteto.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CleanupAfter90sEvaluatorTest {
    @Test
    fun readingCountsOnlyInsideTheWindowAfterTheActions() {
        val finished = 1_000_000L
        assertEquals(5L, CleanupAfter90sEvaluator.resolveAvailableAfter90s(finished, finished + 90_000L, 5L))
        assertEquals(5L, CleanupAfter90sEvaluator.resolveAvailableAfter90s(finished, finished + 105_000L, 5L))
        assertNull(CleanupAfter90sEvaluator.resolveAvailableAfter90s(finished, finished + 105_001L, 5L))
        assertNull(CleanupAfter90sEvaluator.resolveAvailableAfter90s(finished, finished - 1L, 5L))
    }
}

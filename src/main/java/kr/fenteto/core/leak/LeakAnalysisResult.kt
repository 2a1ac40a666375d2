/*
 * Carries one leak evaluation's verdict, regression slope and fit, growth delta and threshold G.
 */
package kr.fenteto.core.leak

/**
 * Rejected windows report zero slope, R², delta and recent slope, keeping only count and G.
 */
data class LeakAnalysisResult(
    val isSuspect: Boolean,
    val sampleCount: Int,
    val slopeMbPerMin: Double,
    val rSquared: Double,
    val deltaMb: Double,
    val recentSlopeMbPerMin: Double = 0.0,
    val thresholdGMb: Double = 0.0
)

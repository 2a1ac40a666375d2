/*
 * Orders any two elements, which must both be TimedMemorySample instances, by their epochMillis,
 * earliest first.
 */
package kr.fenteto.app.ui.components

import java.util.Comparator

import kotlin.comparisons.compareValues

import kr.fenteto.core.model.TimedMemorySample

class EpochMillisComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as TimedMemorySample).epochMillis,
        (b as TimedMemorySample).epochMillis,
    )
}

/*
 * Shows one filter chip for each fixed period of 15, 30 and 60 minutes. A chip is marked selected
 * when its period equals model.backgroundPeriodMinutes, and tapping a chip reports that period
 * through onSelectBackgroundPeriod.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable

import kr.fenteto.app.ui.model.AutoCleanUiModel

internal class BackgroundPeriodChips(
    private val model: AutoCleanUiModel,
    private val onSelectBackgroundPeriod: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        with(scope) {
            // If the model holds any other period, such as 45, no chip appears selected.
            listOf(15, 30, 60).forEach { minutes ->
                FilterChip(
                    selected = model.backgroundPeriodMinutes == minutes,
                    onClick = { onSelectBackgroundPeriod(minutes) },
                    label = { BackgroundPeriodLabel(minutes) },
                )
            }
        }
    }
}

/*
 * Renders the body of an auto-clean settings card: three stepper rows tune a rule's usage
 * threshold, its duration in minutes and its cooldown, and a wrapping row of chips picks the
 * background check period. Each stepper button calls onUpdateRuleNumbers with all three numbers.
 * It changes only one of them and passes the other two straight from model, so the callback always
 * gets a complete rule. Bounds are applied here before the callback fires. The class keeps no
 * state, so new values appear only when the caller passes in an updated model.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kr.fenteto.app.ui.model.AutoCleanUiModel
import kr.fenteto.core.text.UiText

/**
 * The displayed values and every stepper result come from model as it was at composition, so two
 * quick taps before a new model arrives both compute from the same starting value.
 */
internal class AutoCleanupCardContent(
    private val model: AutoCleanUiModel,
    private val onUpdateRuleNumbers: (Int, Int, Int) -> Unit,
    private val onSelectBackgroundPeriod: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "자동 정리 조건 및 쉬는 시간",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The threshold moves in steps of 5 and is held within 60 to 95. For example, 62
                // minus 5 is 57, which is raised to 60, and 93 plus 5 is 98, which is lowered to
                // 95. A model value already outside the range jumps to the bound: 50 minus 5 gives
                // 60.
                StepperRow(
                    label = "자동 정리 시작 기준 (사용률)",
                    value = UiText.formatThresholdValue(model.usedPercentAtLeast),
                    onDecrement = {
                        onUpdateRuleNumbers(
                            (model.usedPercentAtLeast - 5).coerceAtLeast(60),
                            model.forMinutes,
                            model.cooldownMinutes,
                        )
                    },
                    onIncrement = {
                        onUpdateRuleNumbers(
                            (model.usedPercentAtLeast + 5).coerceAtMost(95),
                            model.forMinutes,
                            model.cooldownMinutes,
                        )
                    },
                )
                // The duration moves by 1 within 0 to 15, so zero is a value the user can pick.
                StepperRow(
                    label = "넘은 채 이어진 시간 (분)",
                    value = UiText.formatDurationMinutes(model.forMinutes),
                    onDecrement = {
                        onUpdateRuleNumbers(
                            model.usedPercentAtLeast,
                            (model.forMinutes - 1).coerceAtLeast(0),
                            model.cooldownMinutes,
                        )
                    },
                    onIncrement = {
                        onUpdateRuleNumbers(
                            model.usedPercentAtLeast,
                            (model.forMinutes + 1).coerceAtMost(15),
                            model.cooldownMinutes,
                        )
                    },
                )
                // The cooldown moves by 5 within 5 to 120. At 5, pressing decrement still calls
                // the callback, but with unchanged numbers.
                StepperRow(
                    label = "쉬는 시간 (쿨다운)",
                    value = UiText.formatMinutesValue(model.cooldownMinutes),
                    onDecrement = {
                        onUpdateRuleNumbers(
                            model.usedPercentAtLeast,
                            model.forMinutes,
                            (model.cooldownMinutes - 5).coerceAtLeast(5),
                        )
                    },
                    onIncrement = {
                        onUpdateRuleNumbers(
                            model.usedPercentAtLeast,
                            model.forMinutes,
                            (model.cooldownMinutes + 5).coerceAtMost(120),
                        )
                    },
                )
                Text(
                    text = "백그라운드 검사 간격 (WorkManager)",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                // When width runs out, the chips wrap onto a new line, with 8 dp between chips and
                // 4 dp between lines.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A new BackgroundPeriodChips is built on each recomposition and invoked with
                    // this FlowRow's scope. Selecting a period goes straight to
                    // onSelectBackgroundPeriod and does not touch the rule numbers.
                    BackgroundPeriodChips(model, onSelectBackgroundPeriod)(this)
                }
            }
        }
    }
}

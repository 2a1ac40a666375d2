/*
 * Immutable value holding one rule evaluation's outcome: the trigger decision, the checks behind
 * it, remaining wait minutes and a required reason.
 */
package kr.fenteto.core.rule

data class RuleEvaluationResult(
    val shouldTrigger: Boolean,
    val conditionMet: Boolean,
    val cooldownSatisfied: Boolean,
    val isInCooldown: Boolean = false,
    val cooldownRemainingMinutes: Int = 0,
    val isInLowEffectRest: Boolean = false,
    val lowEffectRestRemainingMinutes: Int = 0,
    val statusText: String? = null,
    val reason: String
)

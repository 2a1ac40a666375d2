/*
 * Maps cleanup triggers to and from their wire strings.
 */
package kr.fenteto.core.model

enum class CleanupTrigger(val wireValue: String) {
    MANUAL("manual"),
    AUTO("auto");

    companion object {
        /**
         * Any unmatched string, including different case, yields MANUAL instead of failing.
         */
        fun fromWire(value: String): CleanupTrigger = entries.firstOrNull { it.wireValue == value } ?: MANUAL
    }
}

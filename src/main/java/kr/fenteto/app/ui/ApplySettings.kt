/*
 * Stores the new user settings, then recomputes all settings-dependent UI state.
 */
package kr.fenteto.app.ui

import kr.fenteto.app.data.prefs.UserSettingsState

fun FenteToViewModel.applySettings(settings: UserSettingsState) {
    latestSettings = settings
    refreshAllDerivedState()
}

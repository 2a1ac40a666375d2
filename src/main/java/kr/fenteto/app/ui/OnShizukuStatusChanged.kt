/*
 * Any Shizuku status change triggers a full recomputation of the derived UI state.
 */
package kr.fenteto.app.ui

import kr.fenteto.core.android.ShizukuStatus

fun FenteToViewModel.onShizukuStatusChanged(status: ShizukuStatus) {
    refreshAllDerivedState()
}

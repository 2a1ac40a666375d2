/*
 * Wraps a receiver as a zero-argument callable that, when invoked, calls onExportCsvClick on it as
 * FenteToUiCallbacks.
 */
package kr.fenteto.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0, owner class, name and signature describe the bound target method; the receiver is
 * passed unchecked.
 */
internal class FenteToExportCsvReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    FenteToUiCallbacks::class.java,
    "onExportCsvClick",
    "onExportCsvClick()V",
    0,
),
    () -> Any? {
    /**
     * Throws ClassCastException unless the receiver is a FenteToUiCallbacks.
     */
    override fun invoke() {
        (receiver as FenteToUiCallbacks).onExportCsvClick()
    }
}

/*
 * Suspends on the repository's temp-file cleanup and returns its result string unchanged.
 */
package kr.fenteto.app.ui

import kr.fenteto.app.data.FenteToRepository

suspend fun clearTempFilesMessage(repository: FenteToRepository): String {
    return repository.clearOwnTempFiles()
}

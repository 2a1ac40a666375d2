/*
 * Turns a flow of stored cleanup rows into a flow of core records, converting each emitted list
 * only as it is collected.
 */
package kr.fenteto.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import kr.fenteto.app.data.db.CleanupRecordEntity
import kr.fenteto.core.model.CleanupRecord

class RecentCleanupsMappedFlow(
    private val upstream: Flow<List<CleanupRecordEntity>>,
) : Flow<List<CleanupRecord>> {
    override suspend fun collect(collector: FlowCollector<List<CleanupRecord>>) {
        upstream.collect(RecentCleanupsMappingCollector(collector))
    }
}

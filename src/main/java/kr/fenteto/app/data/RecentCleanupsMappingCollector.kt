/*
 * Takes each list of cleanup rows and passes it downstream after converting every row with
 * toCoreModel, keeping the list order.
 */
package kr.fenteto.app.data

import kotlinx.coroutines.flow.FlowCollector

import kr.fenteto.app.data.db.CleanupRecordEntity
import kr.fenteto.core.model.CleanupRecord

class RecentCleanupsMappingCollector(
    private val downstream: FlowCollector<List<CleanupRecord>>,
) : FlowCollector<List<CleanupRecordEntity>> {
    override suspend fun emit(value: List<CleanupRecordEntity>) {
        downstream.emit(value.map { it.toCoreModel() })
    }
}

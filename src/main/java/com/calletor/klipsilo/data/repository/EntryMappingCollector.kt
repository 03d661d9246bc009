/*
 * Adapts a downstream collector of clipboard entries so that it accepts lists of database rows,
 * converting each row through the repository's toEntry before emitting.
 */
package com.calletor.klipsilo.data.repository

import com.calletor.klipsilo.data.db.ClipboardItemListRow
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.flow.FlowCollector

class EntryMappingCollector(
    private val collector: FlowCollector<List<ClipboardEntry>>,
    private val repository: ClipboardRepository,
) : FlowCollector<List<ClipboardItemListRow>> {
    /**
     * The list is mapped in the same order and emitted whole.
     */
    override suspend fun emit(value: List<ClipboardItemListRow>) =
        collector.emit(value.map { repository.toEntry(it) })
}

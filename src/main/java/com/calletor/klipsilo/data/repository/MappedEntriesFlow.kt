/*
 * Provides a cold flow that converts each list of database rows from the source into a list of
 * clipboard entries, by wrapping the downstream collector in EntryMappingCollector.
 */
package com.calletor.klipsilo.data.repository

import com.calletor.klipsilo.data.db.ClipboardItemListRow
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedEntriesFlow(
    private val source: Flow<List<ClipboardItemListRow>>,
    private val repository: ClipboardRepository,
) : Flow<List<ClipboardEntry>> {
    override suspend fun collect(collector: FlowCollector<List<ClipboardEntry>>) {
        // The source is subscribed separately for each collector, and only when this flow is
        // collected.
        source.collect(EntryMappingCollector(collector, repository))
    }
}

/*
 * Cold flow of the saved operator name: every collect call starts its own collection of the
 * upstream preferences flow, routed through OperadorGuardadoCollector.
 */
package com.almebex.cobrocarga

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one operator name for every preferences snapshot, so repeated identical values are passed
 * through rather than filtered.
 */
internal class OperadorGuardadoFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(OperadorGuardadoCollector(collector))
    }
}

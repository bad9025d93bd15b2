/*
 * Turns each preferences snapshot into one operator name for a String collector; emit suspends
 * until that collector has handled it, so a slow consumer also slows the upstream collection.
 */
package com.almebex.cobrocarga

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emite el operador guardado en las preferencias, o "Repositor" si no hay ninguno.
 */
internal class OperadorGuardadoCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to "Repositor", so downstream always receives a non-null name.
        val operador = value[KEY_OPERADOR] ?: "Repositor"
        collector.emit(operador)
    }
}

package com.almebex.cobrocarga

import androidx.compose.runtime.MutableState

/**
 * Maneja un EAN escaneado. Si hay pedido pendiente → lo pasa a 'recibiendo'.
 * Si el EAN ya existe en Firebase → llama a onEanEncontrado.
 * Si no existe → llama a onEanNuevo.
 */
suspend fun handleScannedEan(
    negocioId: String,
    ean: String,
    onEanEncontrado: (String) -> Unit,
    onEanNuevo: (String) -> Unit,
    pedidosActivos: MutableState<List<PedidoActivo>>
) {
    // Si hay pedido pendiente, pasarlo a recibiendo
    val pedidoPendiente = pedidosActivos.value.find { it.estado == "pendiente" }
    // Only the first pending order moves to receiving; any other pending order waits for a later
    // scan.
    if (pedidoPendiente != null) {
        try {
            PedidoHelper.iniciarRecepcion(negocioId, pedidoPendiente.id)
        } catch (e: Exception) {
            // El estado local se actualiza aunque falle la recepción remota
        }
        // Assigning a new list lets Compose see the change.
        pedidosActivos.value = pedidosActivos.value.map {
            if (it.id == pedidoPendiente.id) it.copy(estado = "recibiendo") else it
        }
    }

    val producto = FirebaseHelper.buscarPorEan(negocioId, ean)
    // Callbacks get the scanned EAN, not the product; a null lookup counts as new.
    if (producto != null) onEanEncontrado(ean)
    else onEanNuevo(ean)
}

/*
 * Immutable snapshot of a supplier order with its provider, line items, creation time in seconds
 * and state.
 */
package com.almebex.cobrocarga

data class PedidoActivo(
    val id: String = "",
    val proveedorNombre: String = "",
    val proveedorId: String = "",
    val items: List<ItemPedido> = emptyList(),
    val fechaCreado: Long = 0L,
    val estado: String = "pendiente"
)

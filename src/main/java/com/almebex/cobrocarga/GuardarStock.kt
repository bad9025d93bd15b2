/*
 * Saves a received stock quantity for one product, then drives the loading screen's state from the
 * outcome. The prices the owner typed go to FirebaseHelper.actualizarStock along with invoice and
 * supplier data from the load session. The caller is then confirmed, and the owner is told by chat
 * of any cost or sale price change. Receipt against an active order is recorded next, and the form
 * fields are reset. Any exception not caught inside is shown through error, and guardando is
 * cleared either way.
 */
package com.almebex.cobrocarga

import androidx.compose.runtime.MutableState

suspend fun guardarStock(
    negocioId: String,
    prod: ProductoItem,
    cantidad: Double,
    esDueno: Boolean,
    sesionCarga: SesionCarga?,
    onConfirmado: (ItemCargado) -> Unit,
    pedidoActivo: PedidoActivo?,
    ean: String,
    nuevoPrecioTexto: MutableState<String>,
    nuevoPrecioVentaTexto: MutableState<String>,
    operador: MutableState<String>,
    itemPedido: MutableState<ItemPedido?>,
    exito: MutableState<String>,
    cantidadTexto: MutableState<String>,
    producto: MutableState<ProductoItem?>,
    error: MutableState<String>,
    guardando: MutableState<Boolean>
) {
    try {
        val nuevoPrecio = if (esDueno) nuevoPrecioTexto.value.toDoubleOrNull() else null
        val nuevoPrecioVenta = if (esDueno) nuevoPrecioVentaTexto.value.toDoubleOrNull() else null
        // With no load session, the invoice number and supplier name are sent as empty strings.
        val nroFactura = sesionCarga?.nroFactura ?: ""
        val nombreProveedor = sesionCarga?.proveedor?.nombre ?: ""
        val resultado = FirebaseHelper.actualizarStock(
            negocioId,
            prod.id,
            cantidad,
            nuevoPrecio,
            nuevoPrecioVenta,
            esDueno,
            operador.value,
            nroFactura,
            nombreProveedor
        )
        // Runs only once the stock update has returned without throwing.
        onConfirmado(
            ItemCargado(
                prod.id, prod.nombre, cantidad, prod.unidad,
                sesionCarga?.proveedor?.nombre ?: "",
                sesionCarga?.nroFactura ?: ""
            )
        )
        val aviso = StringBuilder()
        if (resultado.huboCambioPrecio) {
            aviso.append("⚠️ Cambio de precio de COSTO: ${prod.nombre}\n")
            aviso.append("Anterior: $${formatearPrecio(resultado.precioCostoAnterior)}\n")
            aviso.append("Nuevo: $${formatearPrecio(resultado.precioCostoNuevo)}\n\n")
        }
        if (resultado.huboCambioPrecioVenta) {
            aviso.append("💰 Cambio de precio de VENTA: ${prod.nombre}\n")
            aviso.append("Anterior: $${formatearPrecio(resultado.precioVentaAnterior)}\n")
            aviso.append("Nuevo: $${formatearPrecio(resultado.precioVentaNuevo)}\n\n")
        }
        // The chat message is sent only when at least one price changed, with the operator
        // appended after the blocks.
        if (aviso.isNotEmpty()) {
            FirebaseHelper.notificarDuenoPorChat(
                negocioId,
                aviso.toString() + "Operador: ${operador.value}"
            )
        }
        if (pedidoActivo != null) {
            try {
                val itemRecepcion = ItemRecepcion(
                    prod.nombre,
                    itemPedido.value?.cantidad ?: 0.0,
                    cantidad,
                    prod.unidad,
                    prod.id
                )
                PedidoHelper.registrarItemRecibido(
                    negocioId, pedidoActivo.id, itemRecepcion, operador.value
                )
            } catch (e: Exception) {
                // A failure while recording the received item does not abort the stock save
            }
        }
        exito.value =
            "✅ Stock actualizado: +${formatearCantidad(cantidad, prod.unidad)} de ${prod.nombre}\nOperador: ${operador.value}"
        // Inputs are cleared only on success, so a failed save keeps what the user typed.
        cantidadTexto.value = ""
        nuevoPrecioTexto.value = ""
        nuevoPrecioVentaTexto.value = ""
        // Reloads the product by EAN so the screen shows the updated values.
        producto.value = FirebaseHelper.buscarPorEan(negocioId, ean)
    } catch (e: Exception) {
        error.value = "Error al guardar: ${e.message}"
    }
    // Runs after both success and a caught error, ending the saving state.
    guardando.value = false
}

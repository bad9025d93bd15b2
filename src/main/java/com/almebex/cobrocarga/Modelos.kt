/*
 * Plain value types passed between screens: items confirmed during a load, lines of a supplier
 * order, lines of a reception, and enums for the reception verdict and the new-EAN flow's mode.
 */
package com.almebex.cobrocarga

// ---------- Modelos de carga, pedido y recepción ----------
data class ItemCargado(
    val codigo: String,
    val nombre: String,
    val cantidad: Double,
    val unidad: String,
    val proveedor: String = "",
    val nroFactura: String = "",
    val precioVenta: Double? = null,
    val stockActualFirstMilk: Double? = null,
    val stockActualBluejoy: Double? = null
)

data class ItemPedido(
    val nombre: String,
    val cantidad: Double,
    val unidad: String,
    val codigo: String = ""
)

data class ItemRecepcion(
    val nombreProducto: String,
    val cantidadPedida: Double,
    val cantidadRecibida: Double,
    val unidad: String,
    val productoId: String
)

/**
 * This is the verdict evaluarRecepcion gives for one line, comparing the ordered quantity with the
 * received quantity.
 */
enum class EstadoRecepcion { OK, FALTA, SOBRA, NO_PEDIDO }

enum class ModoEanNuevo { ELEGIR, ASOCIAR_EXISTENTE, CREAR_NUEVO }

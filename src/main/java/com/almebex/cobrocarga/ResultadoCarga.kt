package com.almebex.cobrocarga

// ---------- Resultado carga ----------
data class ResultadoCarga(
    val exito: Boolean,
    val huboCambioPrecio: Boolean = false,
    val precioCostoAnterior: Double = 0.0,
    val precioCostoNuevo: Double = 0.0,
    val huboCambioPrecioVenta: Boolean = false,
    val precioVentaAnterior: Double = 0.0,
    val precioVentaNuevo: Double = 0.0
)

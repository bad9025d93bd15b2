package com.almebex.cobrocarga

// ---------- Modelos base ----------
data class SesionCarga(
    val nroFactura: String,
    val proveedor: ProveedorBasico,
    val operador: String
)

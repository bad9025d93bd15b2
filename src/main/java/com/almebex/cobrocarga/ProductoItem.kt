package com.almebex.cobrocarga

// ---------- Data classes ----------
data class ProductoItem(
    val id: String = "",
    val nombre: String = "",
    val unidad: String = "unidad",
    val precio: Double = 0.0,
    val precioCosto: Double = 0.0,
    val stock: Double = 0.0,
    val codigo: String = "",
    val codigosExtra: List<String> = emptyList(),
    val fotoUrl: String = "",
    val activo: Boolean = true
)

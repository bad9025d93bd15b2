/*
 * Top-level Compose color constants, so any file in this package can use them by name.
 */
package com.almebex.cobrocarga

import androidx.compose.ui.graphics.Color

// ---------- Colores ----------
val AzulOscuro = Color(0xFF0D1F35)
/**
 * Every value here is an ARGB long with alpha FF, so all are fully opaque.
 */
val AzulMedio  = Color(0xFF1A2F4A)
val AzulClaro  = Color(0xFF4A9EDE)
val Dorado     = Color(0xFFFBBF24)
val Blanco     = Color(0xFFFFFFFF)
val GrisTexto  = Color(0xFF94A3B8)
val Verde      = Color(0xFF10B981)
val Rojo       = Color(0xFFEF4444)
val TarjetaNegra = Color(0xFF111827)
val Naranja    = Color(0xFFF97316)
val Celeste    = Color(0xFF7DD3FC)

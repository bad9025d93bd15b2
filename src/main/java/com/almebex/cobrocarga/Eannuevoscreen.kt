package com.almebex.cobrocarga

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun guardarProductoNuevo(
    negocioId: String,
    cant: Double,
    ean: String,
    esDueno: Boolean,
    operador: String,
    onExito: () -> Unit,
    precioCosto: MutableState<String>,
    nombre: MutableState<String>,
    unidad: MutableState<String>,
    error: MutableState<String>,
    guardando: MutableState<Boolean>
) {
    try {
        // A blank or unparsable cost is stored as 0.0.
        val pCosto = precioCosto.value.toDoubleOrNull() ?: 0.0
        val nombreFinal = nombre.value.trim()
        val unidadFinal = unidad.value

        FirebaseHelper.crearProducto(
            negocioId,
            nombreFinal,
            unidadFinal,
            cant,
            ean,
            pCosto,
            esDueno,
            operador
        )

        val avisoCosto = if (!esDueno) "⚠️ Sin precio de costo — revisá y actualizalo" else ""
        val mensaje = "➕ Producto nuevo creado: ${nombre.value.trim()}\n" +
                "EAN: $ean · Cantidad: ${formatearCantidad(cant, unidad.value)}\n" +
                "Operador: $operador\n$avisoCosto"
            FirebaseHelper.notificarDuenoPorChat(negocioId, mensaje)

        delay(800)
        onExito()
    } catch (e: Exception) {
        // A failure in either the create or the notify call lands here, so onExito is skipped even
        // when the product was already created.
        error.value = "Error al crear: ${e.message}"
    }
    // Runs on success and failure alike, because the catch swallows every exception.
    guardando.value = false
}

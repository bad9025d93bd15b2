package com.almebex.cobrocarga

/**
 * Manejador de clic para seleccionar un producto.
 * Determina el identificador (código manual o id del producto) y lo notifica al caller.
 */
class SeleccionarProducto(
    private val codigo: String,
    private val prod: Map<String, Any?>,
    private val onProductoSeleccionado: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        seleccionar()
    }

    private fun seleccionar() {
        // Priorizar el código manual si no está en blanco, si no el ID del producto
        val code = when {
            codigo.isNotBlank() -> codigo
            else -> prod["_id"] as? String ?: ""
        }
        // The callback always fires, receiving an empty string when codigo is blank and _id is
        // absent or not a String.
        onProductoSeleccionado(code)
    }
}

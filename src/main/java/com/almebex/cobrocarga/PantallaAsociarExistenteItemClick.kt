/*
 * Click handler for a product row that writes to the shared selected-product state.
 */
package com.almebex.cobrocarga

import androidx.compose.runtime.MutableState

internal class PantallaAsociarExistenteItemClick(
    private val seleccionado: Boolean,
    private val prod: ProductoItem,
    private val productoSeleccionadoDelegate: MutableState<ProductoItem?>
) : () -> Unit {
    override fun invoke() {
        // Clicking the selected row clears the selection; clicking any other row selects it.
        productoSeleccionadoDelegate.value = if (seleccionado) null else prod
    }
}

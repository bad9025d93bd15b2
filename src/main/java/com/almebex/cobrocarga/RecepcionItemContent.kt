/*
 * Renders one row of a lazy list of ordered items as a colored card that shows the item's
 * reception status. For the item at the given index, it reads the received quantity from a shared
 * map keyed by item name and classifies it against the ordered quantity with evaluarRecepcion. It
 * then passes the chosen label, colors and figures to RecepcionItemCardContent.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class RecepcionItemContent(
    private val items: List<ItemPedido>,
    private val itemsRecibidos: MutableState<Map<String, Double>>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // An item whose name has no entry in the map counts as 0.0 received.
        val cantRecibida = itemsRecibidos.value[item.nombre] ?: 0.0
        val estado = evaluarRecepcion(item.cantidad, cantRecibida)
        val esPendiente = cantRecibida == 0.0

        // Card background, status label and label color for the reception state
        val (cardColor, estadoTexto, estadoColor) = when {
            // This branch is checked first, so an item with nothing received shows "Pendiente"
            // whatever evaluarRecepcion returned for it.
            esPendiente -> Triple(azulMedio, "Pendiente", grisTexto)
            estado == EstadoRecepcion.OK -> Triple(Color(0xFF064E3B), "✅ OK", verde)
            estado == EstadoRecepcion.FALTA -> Triple(Color(0xFF7F1D1D), "⬇️ Falta", rojo)
            estado == EstadoRecepcion.SOBRA -> Triple(Color(0xFF78350F), "⬆️ Sobra", Color(0xFFF59E0B))
            else -> Triple(azulMedio, "Extra", azulClaro)
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardColor),
            content = { RecepcionItemCardContent(estadoTexto, estadoColor, item, esPendiente, cantRecibida) }
        )
    }
}

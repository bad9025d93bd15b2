/*
 * Renders one selectable product row for a card's column content: the product name, its stock with
 * unit and main EAN, any extra EANs, and a check mark when the row is selected. It implements the
 * composable function type taking a ColumnScope, so an instance can be passed where a card expects
 * a content lambda.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PantallaAsociarExistenteCardContent(
    private val seleccionado: Boolean,
    private val prod: ProductoItem
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width left in the row, which pushes the
            // check mark to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    prod.nombre,
                    color = Blanco,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // An empty main code shows as a dash, for example "EAN: -".
                Text(
                    "Stock: ${formatearCantidad(prod.stock, prod.unidad)}" +
                    " \u00b7 EAN: ${prod.codigo.ifEmpty { "-" }}",
                    color = GrisTexto,
                    fontSize = 12.sp
                )
                // This line is left out when there are no extra codes; the codes ["111", "222"]
                // show as "Otros EANs: 111, 222".
                if (prod.codigosExtra.isNotEmpty())
                    Text(
                        "Otros EANs: ${prod.codigosExtra.joinToString(", ")}",
                        color = GrisTexto,
                        fontSize = 11.sp
                    )
            }
            // The check mark appears only while this row's product is the selected one.
            if (seleccionado) Text("\u2713", color = Verde, fontSize = 20.sp)
        }
    }
}

/*
 * Shows a read-only summary once a load session has finished. The header shows the supplier and
 * invoice when a session is given, plus a count of items. Below it is a scrolling table with one
 * row per loaded item, followed by two action buttons. The screen keeps no state of its own: it
 * only reads sesionCarga and items, and passes both navigation choices back to the caller through
 * the onNuevaCarga and onVolver callbacks.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ResumenFinalCargaScreen(
    sesionCarga: SesionCarga?,
    items: List<ItemCargado>,
    onNuevaCarga: () -> Unit,
    onVolver: () -> Unit
) {
    // The list in the middle gets weight(1f), so the header and the button block keep their
    // natural height and only the table scrolls in the space left between them.
    Column(
        Modifier.fillMaxSize().background(AzulOscuro),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // ── HEADER ───────────────────────────────────────────────────────────
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF064E3B))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "✅ Carga finalizada",
                color = Verde,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // The session may be null; then the supplier and invoice lines are left out, while the
            // title and the item count still show.
            if (sesionCarga != null) {
                Text(
                    "🚚 ${sesionCarga.proveedor.nombre}",
                    color = Blanco,
                    fontSize = 14.sp
                )
                Text(
                    "Factura: ${sesionCarga.nroFactura}",
                    color = GrisTexto,
                    fontSize = 13.sp
                )
            }
            // Both words take the plural "s" unless the size is exactly 1: 0 gives "0 productos
            // registrados", 1 gives "1 producto registrado" and 3 gives "3 productos registrados".
            Text(
                "${items.size} producto${if (items.size != 1) "s" else ""} registrado${if (items.size != 1) "s" else ""}",
                color = GrisTexto,
                fontSize = 13.sp
            )
        }

        // ── LISTA ────────────────────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Encabezado columnas
            item {
                // The weights 1.5, 2, 1, 0.8 and 0.8 must match the weights of the data row cells
                // below, or the header labels will drift away from their columns.
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                    Text("Código", Modifier.weight(1.5f), color = GrisTexto, fontSize = 11.sp)
                    Text("Producto", Modifier.weight(2f), color = GrisTexto, fontSize = 11.sp)
                    Text("Precio", Modifier.weight(1f), color = GrisTexto, fontSize = 11.sp, textAlign = TextAlign.Center)
                    Text("Stock First", Modifier.weight(0.8f), color = GrisTexto, fontSize = 11.sp, textAlign = TextAlign.Center)
                    Text("Stock Bluejoy", Modifier.weight(0.8f), color = GrisTexto, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }

            // An empty list still shows the column header row, with a single placeholder line
            // under it instead of data rows.
            if (items.isEmpty()) {
                item {
                    Text("Sin productos registrados", color = GrisTexto, fontSize = 13.sp)
                }
            } else {
                // No key is passed, so rows are tracked by their position in the list rather than
                // by item identity.
                items(items) { item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(TarjetaNegra)
                            .padding(vertical = 6.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(item.codigo, Modifier.weight(1.5f), color = GrisTexto, fontSize = 11.sp)
                        Text(item.nombre, Modifier.weight(2f), color = Blanco, fontSize = 11.sp)
                        // "%.0f" rounds to a whole number with the default locale, and "$" is put
                        // in front: 1234.6 shows as "$1235". A null price shows a dash.
                        Text(
                            item.precioVenta?.let { "$${"%.0f".format(it)}" } ?: "–",
                            Modifier.weight(1f),
                            color = Dorado, fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                        // Only an exact 0.0 gets the "0 (+)" label and the orange colour. A null
                        // shows a dash in green, since null is not equal to 0.0. A value of 0.3
                        // formats as "0" but stays green, and 12.4 shows "12" in green.
                        Text(
                            item.stockActualFirstMilk?.let { if (it == 0.0) "0 (+)" else "%.0f".format(it) } ?: "–",
                            Modifier.weight(0.8f),
                            color = if (item.stockActualFirstMilk == 0.0) Naranja else Verde,
                            fontSize = 11.sp, textAlign = TextAlign.Center
                        )
                        // This stock column has no special case for zero: it always uses the same
                        // colour, and null shows a dash.
                        Text(
                            item.stockActualBluejoy?.let { "%.0f".format(it) } ?: "–",
                            Modifier.weight(0.8f),
                            color = Celeste, fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // ── BOTONES FINALES ──────────────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The main action hands control back through onNuevaCarga; this screen does not clear
            // or reset the session itself.
            Button(
                onClick = onNuevaCarga,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Dorado)
            ) {
                Text(
                    "📦 + Nueva carga (otro proveedor)",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
            // The secondary action only calls onVolver; where it leads is up to the caller.
            TextButton(onClick = onVolver, modifier = Modifier.fillMaxWidth()) {
                Text("🏠 Terminar y volver al inicio", color = GrisTexto)
            }
        }
    }
}

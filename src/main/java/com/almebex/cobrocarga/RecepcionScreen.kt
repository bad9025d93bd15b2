/*
 * Lets an operator record how much of each line of an open order arrived, then closes the order.
 * RecepcionScreen loads earlier received quantities and keeps them in one map keyed by product
 * name. It hands each line's value to ItemRecepcionCard, whose text field writes back through
 * onQtyChange. Finishing goes through a confirmation dialog, then a coroutine updates stock line
 * by line and closes the order through PedidoHelper only when no update in that pass failed.
 * PedidoActivoBanner lists open orders and hands the chosen one to the caller, and
 * RecepcionItemCardContent lays out the text of one line's card.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * onFinalizarRecepcion runs only after PedidoHelper.finalizarRecepcion returns, and onCerrar is
 * wired straight to the header's close icon.
 */
@Composable
fun RecepcionScreen(
    negocioId: String,
    pedido: PedidoActivo,
    operador: String,
    onFinalizarRecepcion: () -> Unit,
    onCerrar: () -> Unit
) {
    // The finishing work is a suspend sequence started from a click handler, which is not a
    // composable context, so it runs in this scope tied to the screen's composition.
    val scope = rememberCoroutineScope()

    // itemsRecibidos: key = nombre del producto, value = cantidad ingresada (>0 = recibido)
    val itemsRecibidos = remember {
        // The map is immutable and replaced whole on each edit, so the state sees a new value and
        // recomposes. Order lines that share a product name read and write the same entry.
        mutableStateOf<Map<String, Double>>(emptyMap())
    }
    // Starts true so the progress card and the list stay hidden until loaded quantities arrive,
    // which also lets each text field seed itself from the loaded value.
    var cargando by remember { mutableStateOf(true) }
    // While true, the finish button is disabled and shows a spinner instead of its label.
    var finalizando by remember { mutableStateOf(false) }
    var mostrarConfirmar by remember { mutableStateOf(false) }
    // Lines whose stock was already added, so a retry after a failed update does not add them twice.
    val stockSumado = remember { mutableSetOf<Int>() }
    // An empty string means no failure; it is reset at the start of each finishing pass and shown
    // above the finish button.
    var error by remember { mutableStateOf("") }

    // Cargar items ya recibidos previamente (para retomar)
    LaunchedEffect(pedido.id) {
        // Keyed on pedido.id, so opening a different order reloads its quantities; the result
        // replaces the whole map.
        itemsRecibidos.value = PedidoHelper.obtenerItemsRecibidos(negocioId, pedido.id)
        cargando = false
    }

    if (mostrarConfirmar) {
        AlertDialog(
            onDismissRequest = { mostrarConfirmar = false },
            confirmButton = {
                Button(
                    onClick = {
                        mostrarConfirmar = false
                        finalizando = true
                        scope.launch {
                            // Every order item is sent, including those never touched, which go
                            // out as 0.0. Each update has its own try/catch, so one failing
                            // product is logged and shown, and the remaining products are still
                            // processed.
                            error = ""
                            // Example: three lines where the second update fails. After the pass,
                            // stockSumado holds {0, 2} and error is set, so the next confirmation
                            // calls actualizarStock only for index 1.
                            pedido.items.forEachIndexed { i, item ->
                                if (i in stockSumado) return@forEachIndexed
                                // The quantity is read when the update runs, so edits made between
                                // attempts reach only the lines not yet recorded in stockSumado.
                                val qty = itemsRecibidos.value[item.nombre] ?: 0.0
                                try {
                                    ProductoHelper.actualizarStock(negocioId, item.nombre, qty)
                                    stockSumado += i
                                } catch (e: Exception) {
                                    // Every failure is logged, but error is overwritten by each
                                    // one, so with several failures only the last product's name
                                    // is shown.
                                    android.util.Log.e("Recepcion", "Error stock ${item.nombre}: ${e.message}")
                                    error = "No se pudo actualizar el stock de ${item.nombre}. Volvé a finalizar."
                                }
                            }
                            // The order stays open while any stock update failed, so finishing
                            // again retries only the failed lines.
                            if (error.isNotEmpty()) { finalizando = false; return@launch }
                            // It closes the order with its differences.
                            PedidoHelper.finalizarRecepcion(negocioId, pedido.id, operador, itemsRecibidos.value, pedido)
                            finalizando = false
                            onFinalizarRecepcion()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = verde)
                ) { Text("Confirmar", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { mostrarConfirmar = false }) {
                    Text("Cancelar", color = blanco)
                }
            },
            title = {
                Text("¿Finalizar recepción?", color = blanco, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Se cerrará este pedido y no podrá modificarse.",
                        color = blanco,
                        fontSize = 14.sp
                    )
                    // Counts lines whose quantity is exactly 0.0, including lines never touched. A
                    // negative typed value is counted neither here nor as received in the progress
                    // card.
                    val pendientes = pedido.items.count { (itemsRecibidos.value[it.nombre] ?: 0.0) == 0.0 }
                    if (pendientes > 0) {
                        Card(
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF7F1D1D))
                        ) {
                            Text(
                                "⚠️ $pendientes productos sin recibir",
                                color = blanco,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(12.dp)
                            )
                        }
                    }
                }
            },
            containerColor = azulMedio
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(azulOscuro)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    "📦 ${pedido.proveedorNombre}",
                    fontSize = 20.sp,
                    color = dorado,
                    fontWeight = FontWeight.Bold
                )
                // fechaCreado is treated as seconds since the epoch and multiplied by 1000 for
                // Date's milliseconds. Zero or a negative value shows "-", and the pattern is
                // formatted with the device's default locale.
                val fecha = if (pedido.fechaCreado > 0)
                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(
                        Date(pedido.fechaCreado * 1000)
                    ) else "-"
                Text("Pedido del $fecha", fontSize = 13.sp, color = grisTexto)
            }
            IconButton(onClick = onCerrar) {
                Icon(Icons.Default.Close, null, tint = grisTexto)
            }
        }

        if (!cargando) {
            val total = pedido.items.size
            // Only quantities above 0 count as received. Example: 5 lines with 3 above 0 shows "3
            // / 5" and a bar at 0.6. The total > 0 check avoids 0f / 0, which would give NaN for
            // an order with no lines.
            val conStock = pedido.items.count { (itemsRecibidos.value[it.nombre] ?: 0.0) > 0 }
            val progreso = if (total > 0) conStock.toFloat() / total else 0f

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = azulMedio)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("Progreso de recepción", fontSize = 14.sp, color = blanco, fontWeight = FontWeight.Medium)
                        Text(
                            "$conStock / $total",
                            fontSize = 14.sp,
                            color = azulClaro,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    LinearProgressIndicator(
                        progress = { progreso },
                        modifier = Modifier.fillMaxWidth().height(8.dp),
                        color = verde,
                        trackColor = azulOscuro
                    )
                }
            }
        }

        if (cargando) {
            // weight(1f) gives the spinner, or later the list, all the height left between the
            // header and the bottom controls, so the finish button stays at the bottom.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = dorado)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each row reads its line's quantity from the shared map and writes back by adding
                // or replacing the entry for that product name, which also updates the progress
                // card.
                items(pedido.items) { item ->
                    val qty = itemsRecibidos.value[item.nombre] ?: 0.0
                    ItemRecepcionCard(
                        item = item,
                        qtyRecibida = qty,
                        onQtyChange = { nuevaQty ->
                            itemsRecibidos.value = itemsRecibidos.value + (item.nombre to nuevaQty)
                        }
                    )
                }
            }
        }

        // Shows the message from the last failed stock update until the next finishing pass clears
        // it.
        if (error.isNotEmpty()) Text(error, color = rojo, fontSize = 14.sp)

        // Botón finalizar
        Button(
            onClick = { mostrarConfirmar = true },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !finalizando && !cargando,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1D4ED8))
        ) {
            if (finalizando) {
                CircularProgressIndicator(Modifier.size(24.dp), color = blanco)
            } else {
                Text("🏁  Finalizar recepción", fontSize = 16.sp, color = blanco, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun PedidoActivoBanner(
    pedidos: List<PedidoActivo>,
    onVerDetalle: (PedidoActivo) -> Unit
) {
    // An empty list draws nothing, not even the section title.
    if (pedidos.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "📋 Pedidos activos",
            fontSize = 13.sp,
            color = grisTexto,
            fontWeight = FontWeight.Medium
        )
        pedidos.forEach { pedido ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = azulMedio)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            pedido.proveedorNombre,
                            fontSize = 14.sp,
                            color = blanco,
                            fontWeight = FontWeight.Bold
                        )
                        // Only estado "recibiendo" is labelled as in progress and drawn in green;
                        // any other value reads "Pendiente".
                        Text(
                            "${pedido.items.size} productos · ${if (pedido.estado == "recibiendo") "Recepción en curso" else "Pendiente"}",
                            fontSize = 12.sp,
                            color = if (pedido.estado == "recibiendo") verde else grisTexto
                        )
                    }
                    TextButton(onClick = { onVerDetalle(pedido) }) {
                        Text("Continuar", color = dorado, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * One order line: its state card (RecepcionItemContent) and the field where the received quantity
 * is typed. Text that is not a number counts as 0.
 */
@Composable
fun LazyItemScope.ItemRecepcionCard(item: ItemPedido, qtyRecibida: Double, onQtyChange: (Double) -> Unit) {
    // Keyed on item.nombre, so the typed text survives recompositions and is reseeded only when
    // the row shows a different product. Seeds: 0 or less gives an empty field, 3.0 gives "3", 2.5
    // gives "2.5".
    var texto by remember(item.nombre) {
        mutableStateOf(if (qtyRecibida <= 0) "" else if (qtyRecibida % 1 == 0.0) qtyRecibida.toInt().toString() else qtyRecibida.toString())
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Builds a one-item list and a fresh state holding only this line's quantity on every
        // recomposition, so it always reflects qtyRecibida. It then invokes the returned content
        // with this LazyItemScope and index 0, which is why this function is a LazyItemScope
        // extension.
        RecepcionItemContent(listOf(item), mutableStateOf(mapOf(item.nombre to qtyRecibida)))(this@ItemRecepcionCard, 0)
        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it; onQtyChange(it.toDoubleOrNull() ?: 0.0) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recibido de ${item.nombre} (${item.unidad})", color = grisTexto) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = blanco, unfocusedTextColor = blanco,
                focusedBorderColor = azulClaro, unfocusedBorderColor = grisTexto
            )
        )
    }
}

/**
 * Content of an order line's card: product, ordered quantity, state label and, once something was
 * received, the received quantity.
 */
@Composable
fun RecepcionItemCardContent(
    estadoTexto: String,
    estadoColor: Color,
    item: ItemPedido,
    esPendiente: Boolean,
    cantRecibida: Double
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the name column take the remaining width while the state label keeps its
        // own size on the right.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.nombre, color = blanco, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Pedido: ${formatearCantidad(item.cantidad, item.unidad)}", color = grisTexto, fontSize = 12.sp)
            // The received quantity is shown only when the caller passes esPendiente as false.
            if (!esPendiente) Text("Recibido: ${formatearCantidad(cantRecibida, item.unidad)}", color = grisTexto, fontSize = 12.sp)
        }
        Text(estadoTexto, color = estadoColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/*
 * Shows the result of looking up a scanned barcode in one business and records how much of that
 * product was received. On first composition it reads the operator name from preferences, fetches
 * the product by EAN and, if an order is active, finds that product's line in the order, keeping a
 * spinner up until all three finish. It then shows either a not-found message or a scrolling form
 * with the product, a comparison against the ordered amount, a quantity field and, for the owner,
 * cost and sale price fields with a live margin preview. Confirming checks the quantity and hands
 * the inputs and every state holder to guardarStock in a coroutine. The helpers at the end format
 * quantities by unit and prices with dot thousands separators.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Entry screen for one scanned code; sesionCarga and pedidoActivo are optional, and each one only
 * adds its own parts of the UI when present.
 */
@Composable
fun ProductoEncontradoScreen(
    negocioId: String, ean: String, esDueno: Boolean,
    sesionCarga: SesionCarga? = null,
    pedidoActivo: PedidoActivo? = null,
    onConfirmado: (ItemCargado) -> Unit = {},
    onVolver: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each value is kept both as its MutableState holder and as a delegated var. The holders are
    // what guardarStock receives, so it can write results back from its coroutine while this
    // composable reads the same state.
    val productoState = remember { mutableStateOf<ProductoItem?>(null) }; var producto by productoState
    // Starts true so the spinner is shown until the lookup effect has finished.
    var cargando by remember { mutableStateOf(true) }
    val cantidadTextoState = remember { mutableStateOf("") }; var cantidadTexto by cantidadTextoState
    val nuevoPrecioTextoState = remember { mutableStateOf("") }; var nuevoPrecioTexto by nuevoPrecioTextoState
    val nuevoPrecioVentaTextoState = remember { mutableStateOf("") }; var nuevoPrecioVentaTexto by nuevoPrecioVentaTextoState
    val guardandoState = remember { mutableStateOf(false) }; var guardando by guardandoState
    val itemPedidoState = remember { mutableStateOf<ItemPedido?>(null) }; var itemPedido by itemPedidoState
    val errorState = remember { mutableStateOf("") }; var error by errorState
    // Declared read-only here because this composable never sets it; the success text arrives only
    // through exitoState passed to guardarStock.
    val exitoState = remember { mutableStateOf("") }; val exito by exitoState
    // Holds the fallback name until preferences are read, and keeps it if no name was ever saved.
    val operadorState = remember { mutableStateOf("Repositor") }; var operador by operadorState

    // Keyed on ean, so it runs once per scanned code and runs again if a different code is passed
    // in.
    LaunchedEffect(ean) {
        // first() takes the current preferences snapshot once instead of collecting updates; a
        // missing key gives the default name.
        operador = context.dataStore.data.map { prefs -> prefs[KEY_OPERADOR] ?: "Repositor" }.first()
        // A null result means the code is not in this business, which leads to the not-found
        // branch below.
        producto = FirebaseHelper.buscarPorEan(negocioId, ean)
        producto?.let {
            // Pre-fills the owner's price fields with the stored values; a price of zero or less
            // leaves the field blank.
            nuevoPrecioTexto = if (it.precioCosto > 0) it.precioCosto.toString() else ""
            nuevoPrecioVentaTexto = if (it.precio > 0) it.precio.toString() else ""
            // The order lookup is made only when an order is active, so without one itemPedido
            // stays null.
            if (pedidoActivo != null) itemPedido = PedidoHelper.buscarItemEnPedido(pedidoActivo, it)
        }
        // Cleared only after every lookup above, so the form never renders with half-loaded data.
        cargando = false
    }

    Box(Modifier.fillMaxSize().background(azulOscuro)) {
        if (cargando) {
            CircularProgressIndicator(color = dorado, modifier = Modifier.align(Alignment.Center))
        } else {
            // Copying the delegated property into a local val allows the smart cast to non-null in
            // the else branch.
            val item = producto
            if (item == null) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Producto no encontrado", color = rojo, fontSize = 18.sp)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onVolver, colors = ButtonDefaults.buttonColors(containerColor = azulMedio)) { Text("Volver") }
                }
            } else {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onVolver) { Text("←", color = blanco, fontSize = 20.sp) }
                        Text("Producto encontrado", color = dorado, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }

                    // Tarjeta del producto
                    Card(modifier = Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = azulMedio)) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The photo card is left out entirely when there is no URL.
                            if (item.fotoUrl.isNotEmpty()) {
                                Card(Modifier.fillMaxWidth().height(180.dp), RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = azulOscuro)) {
                                    fotoProducto(producto = item)
                                }
                            }
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.nombre, color = blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                    Text("EAN: $ean", color = grisTexto, fontSize = 13.sp)
                                }
                                Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF064E3B))) {
                                    detalleCard(producto = item)
                                }
                            }
                            Divider(color = Color(0xFF2A3F5A))
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                                // Stock of zero or below is shown in red, anything positive in
                                // green.
                                DatoCard("Stock actual", formatearCantidad(item.stock, item.unidad), if (item.stock <= 0) rojo else verde)
                                DatoCard("Precio venta", "$" + formatearPrecio(item.precio), azulClaro)
                                DatoCard("Precio costo", "$" + formatearPrecio(item.precioCosto), dorado)
                            }
                            if (item.codigosExtra.isNotEmpty()) {
                                Text("Otros EANs: ${item.codigosExtra.joinToString(", ")}", color = grisTexto, fontSize = 12.sp)
                            }
                        }
                    }

                    // Info del pedido
                    itemPedido?.let { pedido ->
                        val cantidad = cantidadTexto.toDoubleOrNull() ?: 0.0
                        // Text that is blank, not numeric or not above zero gives no evaluation,
                        // so the neutral card with the ordered amount appears until a positive
                        // quantity is typed.
                        val recepcion = if (cantidad > 0) evaluarRecepcion(pedido.cantidad, cantidad) else null
                        // Picks background, text colour and message from the evaluation; the else
                        // branch covers the null case.
                        val (colorFondo, colorTexto, textoEstado) = when (recepcion) {
                            EstadoRecepcion.OK    -> Triple(Color(0xFF064E3B), verde, "✅ Cantidad correcta")
                            EstadoRecepcion.FALTA -> Triple(Color(0xFF7F1D1D), rojo,  "⬇️ Falta: se pidieron ${formatearCantidad(pedido.cantidad, pedido.unidad)}")
                            EstadoRecepcion.SOBRA -> Triple(Color(0xFF78350F), Color(0xFFF59E0B), "⬆️ Sobra: se pidieron ${formatearCantidad(pedido.cantidad, pedido.unidad)}")
                            else -> Triple(azulMedio, azulClaro, "📋 Pedido: ${formatearCantidad(pedido.cantidad, pedido.unidad)}")
                        }
                        Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = colorFondo)) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(textoEstado, color = colorTexto, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The difference line only appears for FALTA or SOBRA. Example:
                                // ordered 10 kg, typed 12.5, diff = 2.5, shown as "+2.50 kg"; with
                                // 8 typed, diff = -2 and it reads "-2 kg", since only a positive
                                // diff gets an explicit plus.
                                if (recepcion != EstadoRecepcion.OK && recepcion != null) {
                                    val diff = cantidad - pedido.cantidad
                                    Text("Diferencia: ${if (diff > 0) "+" else ""}${formatearCantidad(diff, pedido.unidad)}", color = colorTexto, fontSize = 13.sp)
                                }
                            }
                        }
                    } ?: if (pedidoActivo != null) {
                        // The order was already searched before the spinner above gave way, so
                        // an active order with no matching item means the product is not in it.
                        Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = azulMedio)) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("⚠️ Este producto no está en el pedido", color = grisTexto, fontSize = 13.sp)
                            }
                        }
                    } else {}

                    // Ingreso de cantidad
                    Card(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = azulMedio)) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Cantidad recibida", color = blanco, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // Weight and volume units get a decimal keyboard; every other unit
                            // gets the plain number keyboard.
                            OutlinedTextField(value = cantidadTexto, onValueChange = { cantidadTexto = it }, modifier = Modifier.fillMaxWidth(),
                                label = { Text("Cantidad (${item.unidad})") },
                                keyboardOptions = KeyboardOptions(keyboardType = if (item.unidad == "kg" || item.unidad == "litro") KeyboardType.Decimal else KeyboardType.Number),
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = blanco, unfocusedTextColor = blanco, focusedBorderColor = azulClaro, unfocusedBorderColor = grisTexto))

                            // The price fields and the margin preview exist only in owner mode;
                            // otherwise a notice replaces them.
                            if (esDueno) {
                                OutlinedTextField(value = nuevoPrecioTexto, onValueChange = { nuevoPrecioTexto = it }, modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Nuevo precio de costo") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = blanco, unfocusedTextColor = blanco, focusedBorderColor = dorado, unfocusedBorderColor = grisTexto))
                                OutlinedTextField(value = nuevoPrecioVentaTexto, onValueChange = { nuevoPrecioVentaTexto = it }, modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Nuevo precio de venta") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = blanco, unfocusedTextColor = blanco, focusedBorderColor = azulClaro, unfocusedBorderColor = grisTexto))
                                // Card de margen
                                val cp = nuevoPrecioTexto.toDoubleOrNull() ?: item.precioCosto
                                // Blank or non-numeric price text falls back to the stored price,
                                // so the preview shows the current margin until the owner types.
                                val pv = nuevoPrecioVentaTexto.toDoubleOrNull() ?: item.precio
                                // Both values must be positive, which also keeps the division
                                // below from using a zero cost.
                                if (cp > 0 && pv > 0) {
                                    // The margin is computed on cost, not on sale price. Example:
                                    // cost 100, sale 150 gives mp = 50 and gan = 50; cost 100,
                                    // sale 90 gives mp = -10 and gan = -10.
                                    val mp = ((pv - cp) / cp) * 100
                                    val gan = pv - cp
                                    // Thresholds: below 0 % is red, 0 up to under 20 % is amber,
                                    // and 20 % or more is green. For example, 10 % is amber.
                                    val cm = when { mp < 0 -> rojo; mp < 20 -> Color(0xFFF59E0B); else -> verde }
                                    Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = azulOscuro)) {
                                        Row(Modifier.padding(10.dp), Arrangement.SpaceEvenly) {
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("$${formatearPrecio(gan)}", color = cm, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text("Ganancia", color = Color(0xFF8BA3B0), fontSize = 10.sp) }
                                            // String.format follows the device's default locale,
                                            // so the decimal separator in the percentage can be a
                                            // comma or a dot.
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("${String.format("%.1f", mp)}%", color = cm, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text("Margen", color = Color(0xFF8BA3B0), fontSize = 10.sp) }
                                        }
                                    }
                                }
                                Text("👑 Modo dueño — podés actualizar costo y precio de venta", color = Color(0xFFD97706), fontSize = 12.sp)
                            } else {
                                Text("🔐 Solo el dueño puede modificar los precios", color = grisTexto, fontSize = 12.sp)
                            }

                            // Shows the name read from preferences in the lookup effect.
                            Text("👤 Operador: $operador", color = grisTexto, fontSize = 13.sp)
                            // The supplier and invoice line appears only while a load session is
                            // open.
                            sesionCarga?.let { sesion ->
                                Divider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFF2A3F5A))
                                Text("🚚 ${sesion.proveedor.nombre}  ·  Factura: ${sesion.nroFactura}", color = azulClaro, fontSize = 12.sp)
                            }
                        }
                    }

                    // The error card shows the message set by the quantity check in onClick or the
                    // one written through errorState.
                    if (error.isNotEmpty()) { Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEEEE))) { Text(error, color = rojo, fontSize = 14.sp, modifier = Modifier.padding(14.dp)) } }
                    // The success card shows only text written through exitoState by guardarStock.
                    if (exito.isNotEmpty()) { Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF064E3B))) { Text(exito, color = verde, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(14.dp)) } }

                    Spacer(Modifier.weight(1f))

                    // The button is enabled only when nothing is being saved and the field is not
                    // empty. onClick still rejects text such as "abc", "0" or "-3" with an error
                    // before the error is cleared and guardando is set, so the save starts only
                    // with a positive quantity.
                    Button(
                        onClick = {
                            val cant = cantidadTexto.toDoubleOrNull()
                            if (cant == null || cant <= 0) { error = "Ingresá una cantidad válida"; return@Button }
                            error = ""; guardando = true
                            scope.launch {
                                // Stock, prices, movement, owner notice and order line are saved by
                                // guardarStock, which also re-reads the product.
                                guardarStock(negocioId, item, cant, esDueno, sesionCarga, onConfirmado, pedidoActivo, ean,
                                    nuevoPrecioTextoState, nuevoPrecioVentaTextoState, operadorState, itemPedidoState,
                                    exitoState, cantidadTextoState, productoState, errorState, guardandoState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !guardando && cantidadTexto.isNotEmpty(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = verde)
                    ) {
                        // While guardando is true, a spinner replaces the label inside the button.
                        if (guardando) CircularProgressIndicator(color = blanco, modifier = Modifier.size(24.dp))
                        else Text("✅  Confirmar ingreso", color = blanco, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Shows a coloured value above a small grey caption; used for the three figures on the product
 * card.
 */
@Composable
fun DatoCard(label: String, valor: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(valor, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = grisTexto, fontSize = 11.sp)
    }
}

/**
 * The product's photo, filling its card.
 */
@Composable
fun fotoProducto(producto: ProductoItem) {
    // Coil loads the URL asynchronously. Crop fills the card and cuts off overflow, and the
    // product name serves as the accessibility description.
    AsyncImage(
        model = producto.fotoUrl,
        contentDescription = producto.nombre,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}

/**
 * Small badge with the product's unit of sale.
 */
@Composable
fun detalleCard(producto: ProductoItem) {
    // The unit text is shown as is, padded to sit inside the green badge card.
    Text(producto.unidad, color = verde, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
}

/**
 * For kg and litro, whole values drop decimals and fractional ones keep two: 2.0 gives "2 kg",
 * 1.255 gives "1.26 kg". Any other unit is truncated toward zero, so 3.7 shows as 3 and -2.5 as
 * -2.
 */
fun formatearCantidad(cantidad: Double, unidad: String): String = when (unidad) {
    "kg", "litro" -> if (cantidad % 1 == 0.0) "${cantidad.toInt()} $unidad" else "%.2f $unidad".format(cantidad)
    else -> "${cantidad.toInt()} $unidad"
}

/**
 * Zero returns "0" directly. Other values are rounded to whole units with grouping, then commas
 * become dots: 1234567.8 gives "1,234,568" and then "1.234.568". Grouping follows the default
 * locale, so where it already uses dots the replace changes nothing.
 */
fun formatearPrecio(precio: Double): String =
    if (precio == 0.0) "0" else java.lang.String.format("%,.0f", precio).replace(",", ".")

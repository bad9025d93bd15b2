/*
 * Runs the goods-receiving screen, where an operator scans or searches products, sees what has
 * been loaded in the current session and closes the load. On first composition it reads the
 * business name and the operator name from the DataStore and fetches the active supplier orders.
 * An empty operator name opens a name dialog, and the camera stays blocked until a name exists. A
 * camera scan hands the code, both EAN callbacks and the active-orders state holder to
 * handleScannedEan. The caller owns the session, its loaded items and owner mode; this screen
 * keeps only dialog flags, typed text and the loaded header data, and reports finalizing,
 * owner-mode changes and navigation through its callbacks.
 */
package com.almebex.cobrocarga

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * DataStore key for the operator's name. It is read once in the screen's LaunchedEffect, and a
 * missing entry reads as an empty name, which opens the operator dialog.
 */
val KEY_OPERADOR: Preferences.Key<String> = stringPreferencesKey("operador_nombre")
/**
 * The screen only reads sesionCarga, itemsCargados and esDueno, so the caller must pass an updated
 * list or flag after each change for the screen to show it. With the defaults, no session banner
 * appears and the empty-state card is shown. esDueno decides what the PIN dialog's confirm does:
 * when it is true, confirm turns owner mode off without asking for a PIN.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(
    negocioId: String,
    esDueno: Boolean,
    sesionCarga: SesionCarga? = null,
    itemsCargados: List<ItemCargado> = emptyList(),
    onEanEncontrado: (String) -> Unit,
    onEanNuevo: (String) -> Unit,
    onToggleDueno: (Boolean) -> Unit,
    onReconfigurar: () -> Unit,
    onNuevaCarga: () -> Unit = {},
    onBusquedaManual: () -> Unit = {},
    onFinalizarCarga: (List<ItemCargado>) -> Unit = {},
    onRecepcion: (PedidoActivo) -> Unit = {},
){
    val context = LocalContext.current
    // Coroutines from the scan result, the operator save and the PIN check run in this scope, so
    // they are cancelled if the screen leaves composition before they finish.
    val scope   = rememberCoroutineScope()

    // These values are held with remember, so they survive recomposition but are lost when the
    // screen leaves composition. The LaunchedEffect reloads the name and operator each time the
    // screen returns.
    var negocioNombre by remember { mutableStateOf("") }
    var operador by remember { mutableStateOf("") }
    var mostrarDialogOperador by remember { mutableStateOf(false) }
    var mostrarDialogPin by remember { mutableStateOf(false) }
    var pinIngresado by remember { mutableStateOf("") }
    var errorPin by remember { mutableStateOf("") }
    var ultimoEan by remember { mutableStateOf("") }
    // The holder is kept in its own val, besides the delegated var, because handleScannedEan takes
    // the MutableState itself. Passing the holder lets that call work with whatever list it holds
    // when it runs, rather than the list value read at the moment of the scan.
    val pedidosActivosState = remember { mutableStateOf<List<PedidoActivo>>(emptyList()) }
    var pedidosActivos by pedidosActivosState
    var mostrarDialogFinalizar by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on recomposition
    // and not when negocioId changes. first() takes the current stored snapshot and stops
    // collecting, so later DataStore writes do not refresh negocioNombre or operador here; the
    // operator dialog updates operador directly instead.
    LaunchedEffect(Unit) {
        negocioNombre = context.dataStore.data.map { it[KEY_NEGOCIO_NOMBRE] ?: "" }.first()
        operador = context.dataStore.data.map { it[KEY_OPERADOR] ?: "" }.first()
        // The check runs only after the read completes, so until DataStore answers the header
        // shows an empty operator and no dialog is open.
        if (operador.isEmpty()) mostrarDialogOperador = true
        // A failed fetch is swallowed and leaves the list empty. Scans still go through
        // `handleScannedEan`, just with no active orders.
        try { pedidosActivos = PedidoHelper.obtenerPedidosActivos(negocioId) } catch (e: Exception) { }
    }

    // ── Launcher scanner cámara ────────────────────────────────────────────
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { ean ->
            ultimoEan = ean
            // This is reached only with non-null contents; the scanner library returns null
            // contents when the user backs out without reading a code. The lookup suspends, so it
            // is launched in the composition scope instead of running inside the result callback.
            scope.launch { handleScannedEan(negocioId, ean, onEanEncontrado, onEanNuevo, pedidosActivosState) }
        }
    }

    // ── Dialog operador ────────────────────────────────────────────────────
    if (mostrarDialogOperador) {
        // It is remembered inside the if, so each time the dialog opens it starts fresh from the
        // current operador, and text typed before a dismiss is dropped.
        var nombreTemp by remember { mutableStateOf(operador) }
        // Dismissing by tapping outside or pressing back works only once an operator exists, so a
        // first-time user has to enter a name. Save ignores an empty field. On save, the header
        // name changes at once, and the DataStore write is launched without the dialog waiting for
        // it.
        AlertDialog(
            onDismissRequest = { if (operador.isNotEmpty()) mostrarDialogOperador = false },
            confirmButton = {
                Button(onClick = {
                    if (nombreTemp.isNotEmpty()) {
                        operador = nombreTemp
                        scope.launch { context.guardarOperador(nombreTemp) }
                        mostrarDialogOperador = false
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = dorado)) { Text("Guardar") }
            },
            title = { Text("¿Quién está cargando mercadería?", color = blanco) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Ingresá tu nombre para registrar quién cargó la mercadería.", color = grisTexto, fontSize = 14.sp)
                    OutlinedTextField(
                        value = nombreTemp,
                        onValueChange = { nombreTemp = it },
                        label = { Text("Nombre", color = grisTexto) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = blanco, unfocusedTextColor = blanco,
                            focusedBorderColor = azulClaro, unfocusedBorderColor = grisTexto,
                        ),
                        singleLine = true,
                    )
                }
            },
            containerColor = azulMedio,
        )
    }

    // ── Dialog PIN dueño ───────────────────────────────────────────────────
    if (mostrarDialogPin) {
        // One dialog serves both directions. When esDueno is true, confirm just calls
        // onToggleDueno(false). Otherwise the typed PIN goes to PedidoHelper.validarPin for this
        // business: a true result turns owner mode on and closes the dialog, and a false one
        // leaves it open with the error text. Both cancel paths clear the typed PIN and the error,
        // so the next opening starts blank.
        AlertDialog(
            onDismissRequest = { mostrarDialogPin = false; pinIngresado = ""; errorPin = "" },
            confirmButton = {
                Button(onClick = {
                    if (esDueno) { onToggleDueno(false); mostrarDialogPin = false }
                    else scope.launch {
                        val correcto = PedidoHelper.validarPin(negocioId, pinIngresado)
                        if (correcto) { onToggleDueno(true); mostrarDialogPin = false }
                        else errorPin = "PIN incorrecto"
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = dorado)) {
                    Text(if (esDueno) "Salir del modo dueño" else "Modo dueño")
                }
            },
            dismissButton = {
                TextButton(onClick = { mostrarDialogPin = false; pinIngresado = ""; errorPin = "" }) { Text("Cancelar", color = grisTexto) }
            },
            title = { Text(if (esDueno) "Salir del modo dueño" else "Modo dueño", color = dorado, fontWeight = FontWeight.Bold) },
            text = {
                if (esDueno) Text("¿Querés salir del modo dueño?", color = blanco)
                else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Ingresá el PIN del dueño para habilitar edición de precios.", color = grisTexto, fontSize = 14.sp)
                    // The field masks the text and asks for a numeric keyboard but does not filter
                    // input, so the string sent for checking is whatever is in the field.
                    OutlinedTextField(
                        value = pinIngresado, onValueChange = { pinIngresado = it },
                        label = { Text("PIN", color = grisTexto) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = blanco, unfocusedTextColor = blanco, focusedBorderColor = azulClaro, unfocusedBorderColor = grisTexto),
                        singleLine = true,
                    )
                    // The message stays while the user edits the PIN again; only closing through
                    // cancel or an outside dismiss clears it.
                    if (errorPin.isNotEmpty()) Text(errorPin, color = rojo, fontSize = 13.sp)
                }
            },
            containerColor = azulMedio,
        )
    }

    // ── Dialog finalizar carga ─────────────────────────────────────────────
    if (mostrarDialogFinalizar) {
        // Confirm closes the dialog first, then calls onFinalizarCarga with the itemsCargados list
        // of the current composition. The message builds its plural from the count: 1 gives "1
        // producto", while 0 or 3 give "productos".
        AlertDialog(
            onDismissRequest = { mostrarDialogFinalizar = false },
            confirmButton = {
                Button(onClick = {
                    mostrarDialogFinalizar = false
                    onFinalizarCarga(itemsCargados)
                }, colors = ButtonDefaults.buttonColors(containerColor = verde)) { Text("Sí, finalizar") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarDialogFinalizar = false }) { Text("Cancelar", color = grisTexto) }
            },
            title = { Text("Finalizar carga", color = blanco) },
            text = { Text("Se van a registrar ${itemsCargados.size} producto${if (itemsCargados.size != 1) "s" else ""} cargados.\n\n¿Confirmás el cierre de esta carga?", color = blanco, fontSize = 14.sp, lineHeight = 20.sp) },
            containerColor = azulMedio,
        )
    }

    // ── Pantalla principal ─────────────────────────────────────────────────
    Column(
        modifier = Modifier.fillMaxSize().background(azulOscuro),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Column(
            modifier = Modifier.fillMaxWidth().background(azulMedio).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // negocioNombre stays empty until the DataStore read finishes, so the first frame
            // shows a blank title.
            Text(negocioNombre, color = dorado, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Ingreso de mercadería", color = azulClaro, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("👤 $operador", color = grisTexto, fontSize = 13.sp)
                // This reopens the operator dialog, seeded with the current name; once a name
                // exists, the dialog can be dismissed without changing it.
                TextButton(onClick = { mostrarDialogOperador = true }, contentPadding = PaddingValues(0.dp)) { Text("Cambiar", color = azulClaro, fontSize = 12.sp) }
            }
        }

        // Banner sesión de carga activa
        sesionCarga?.let { sesion ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(azulOscuro)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The banner appears only while the caller passes a sesionCarga. The supplier
                    // name and invoice number come straight from it, and "Nueva carga" is handed
                    // to the caller's onNuevaCarga.
                    Text("🚚 ${sesion.proveedor.nombre}", color = blanco, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Factura: ${sesion.nroFactura}", color = azulClaro, fontSize = 12.sp)
                }
                TextButton(onClick = onNuevaCarga, contentPadding = PaddingValues(0.dp)) { Text("Nueva carga", color = dorado, fontSize = 13.sp) }
            }
        }

        // Contenido
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Botón escanear (pide el operador antes de abrir la cámara)
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Without an operator, the button opens the name dialog instead of the camera, so
                // a scan never starts without a name on screen. A 180 dp square with a 100 dp
                // corner radius, more than half its side, draws as a circle.
                Button(
                    onClick = {
                        if (operador.isEmpty()) {
                            mostrarDialogOperador = true
                        } else {
                            scanLauncher.launch(ScanOptions().apply {
                                setPrompt("Escaneá el código EAN del producto")
                                setBeepEnabled(true); setOrientationLocked(true)
                                setBarcodeImageEnabled(false)
                                // Decoding is limited to these five formats, so other barcode
                                // types are not reported. setOrientationLocked keeps the scanner
                                // from rotating, and setBarcodeImageEnabled(false) leaves the
                                // captured image out of the result.
                                setDesiredBarcodeFormats("EAN_13", "EAN_8", "CODE_128", "CODE_39", "UPC_A")
                            })
                        }
                    },
                    modifier = Modifier.size(180.dp),
                    shape = RoundedCornerShape(100.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = azulMedio),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("📷", fontSize = 40.sp)
                        Text("Escanear\ncódigo de\nbarras", color = blanco, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            }

            // Búsqueda manual
            Button(
                onClick = onBusquedaManual,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = azulMedio),
            ) { Text("🔍 Buscar por código de barras o nombre", color = azulClaro, fontSize = 14.sp) }

            // Pedidos de proveedores pendientes o en recepción
            PedidoActivoBanner(pedidos = pedidosActivos, onVerDetalle = onRecepcion)

            // Lista items cargados en esta sesión
            if (itemsCargados.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("✅ Cargados en esta sesión (${itemsCargados.size})", color = verde, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // Each loaded item gets one card, in list order. The list sits inside the
                    // scrolling column with no lazy loading, so every card is composed on each
                    // recomposition.
                    itemsCargados.forEach { item ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF0D2818)),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                    Text(item.nombre, color = blanco, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    // Whole quantities drop their decimal part: 3.0 has remainder
                                    // 0.0 and shows as "3", while 2.5 has remainder 0.5 and shows
                                    // as "2.5". Typing the value as Number lets the same template
                                    // print either the Int or the Double.
                                    val cantDisplay: Number = if (item.cantidad.rem(1.0) == 0.0) item.cantidad.toInt() else item.cantidad
                                    Text("$cantDisplay ${item.unidad}", color = grisTexto, fontSize = 13.sp)
                                }
                                Text("✓", color = verde, fontSize = 18.sp)
                            }
                        }
                    }
                }
            } else {
                // This card is shown only while no items are loaded, in place of the list.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = azulOscuro),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("📦", fontSize = 32.sp)
                        Text("Escaneá o buscá productos para iniciar la carga", color = grisTexto, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }


            Spacer(modifier = Modifier.height(4.dp))

            // Modo dueño
            Button(
                onClick = { mostrarDialogPin = true },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (esDueno) Color(0xFF7F1D1D) else azulMedio,
                ),
            ) {
                // The same button opens the PIN dialog in both modes. esDueno only picks the red
                // exit style or the normal entry style; the dialog decides what confirm does.
                Text(if (esDueno) "🔓 Salir del modo dueño" else "🔐 Modo dueño",
                    fontSize = 14.sp, color = if (esDueno) rojo else azulClaro)
            }

            // Reconfigurar
            TextButton(onClick = onReconfigurar, modifier = Modifier.fillMaxWidth()) {
                Text("Cambiar proveedor / configurar sesión", color = grisTexto, fontSize = 12.sp)
            }
        }

        // Botón finalizar carga — fijo abajo fuera del scroll
        if (itemsCargados.isNotEmpty()) {
            // The button sits outside the scrolling column, whose weight(1f) takes only the height
            // left over, so it stays visible at the bottom however long the list grows. It appears
            // only when at least one item is loaded, so finalizing an empty load is not offered
            // here.
            Button(
                onClick = { mostrarDialogFinalizar = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = verde),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
            ) {
                // The count and plural follow the same rule as the confirmation dialog: 1 gives
                // "(1 producto)", and 2 gives "(2 productos)".
                Text(
                    "✓  Finalizar carga (${itemsCargados.size} producto${if (itemsCargados.size != 1) "s" else ""})",
                    color = blanco,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/*
 * Handles a scanned EAN that matched no product. A top-level screen keeps a mode and swaps between
 * a choice view, a search-and-link view and a create form, all under one header that shows the
 * code. The operator name is read once from the DataStore and handed to both write paths. The link
 * path loads the business's products once, filters them in memory as the user types, and launches
 * a save for the selected product that reports back through shared success, error and busy states.
 * The create path checks name and quantity on press. A suspend helper then creates the product,
 * notifies the owner, pauses briefly and calls the success callback.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shown when a scanned EAN matches no product. It lets the user link the code to an existing
 * product or create a new one. Both paths call onVolver when they succeed.
 */
@Composable
fun EanNuevoScreen(
    negocioId: String,
    ean: String,
    esDueno: Boolean,
    onVolver: () -> Unit
) {
    // Used only to reach context.dataStore for the saved operator name.
    val context = LocalContext.current
    // Always starts at ELEGIR. Each sub-screen's Atrás returns here rather than leaving the
    // screen.
    var modo by remember { mutableStateOf(ModoEanNuevo.ELEGIR) }
    // Kept at screen level rather than in each sub-screen, so it survives switching modes and is
    // loaded only once per visit to this screen.
    var operador by remember { mutableStateOf("Repositor") }

    // Keyed on Unit, so it starts on first composition only. If the screen leaves composition
    // before the read finishes, the effect is cancelled and operador keeps its default.
    LaunchedEffect(Unit) {
        // Reads the stored operator once. Until it arrives, or when the key is missing,
        // "Repositor" is used. A save started before then records that default.
        operador = OperadorGuardadoFlow(context.dataStore.data).first()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(azulOscuro),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unlike each sub-screen's Atrás, this arrow calls onVolver directly, so it leaves
                // the whole screen from any mode, even while a sub-screen is open.
                IconButton(onClick = onVolver) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = blanco)
                }
                Column {
                    Text("EAN no encontrado", color = dorado, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The raw EAN stays visible in every mode because the header sits outside the
                    // when below.
                    Text(ean, color = grisTexto, fontSize = 13.sp)
                }
            }

            // Only the active branch stays in composition. Going back to ELEGIR disposes the
            // sub-screen and its remembered state, so opening it again reloads the products or
            // starts a blank form.
            when (modo) {
                ModoEanNuevo.ELEGIR -> PantallaElegir(
                    ean = ean,
                    onAsociar = { modo = ModoEanNuevo.ASOCIAR_EXISTENTE },
                    onCrear = { modo = ModoEanNuevo.CREAR_NUEVO }
                )
                ModoEanNuevo.ASOCIAR_EXISTENTE -> PantallaAsociarExistente(
                    negocioId = negocioId,
                    ean = ean,
                    operador = operador,
                    onExito = onVolver,
                    onCancelar = { modo = ModoEanNuevo.ELEGIR }
                )
                // esDueno is passed only to this path; the link path does not receive it.
                ModoEanNuevo.CREAR_NUEVO -> PantallaCrearNuevo(
                    negocioId = negocioId,
                    ean = ean,
                    esDueno = esDueno,
                    operador = operador,
                    onExito = onVolver,
                    onCancelar = { modo = ModoEanNuevo.ELEGIR }
                )
            }
        }
    }
}

// ── Elegir modo ───────────────────────────────────────────────
@Composable
fun PantallaElegir(
    ean: String,
    onAsociar: () -> Unit,
    onCrear: () -> Unit
) {
    // Decision view only. The two cards just switch the parent's mode and write nothing.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

        // Static info card. It has no click handler; only the two option cards below react to
        // taps.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = azulMedio)
        ) {
            Column(modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("⚠️ Código no registrado", color = dorado, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("El código $ean no está en el sistema. ¿Qué querés hacer?",
                    color = grisTexto, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }

        // Opción asociar
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onAsociar() },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A3A5A))
        ) {
            // The whole card is clickable, so a tap anywhere on this row selects the option, not
            // just the arrow.
            Row(modifier = Modifier.padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // contentDescription is null because the title text beside it already says what
                // the option does.
                Icon(Icons.Default.Link, contentDescription = null, tint = azulClaro, modifier = Modifier.size(28.dp))
                // weight(1f) gives the text column all the leftover width, which keeps the
                // trailing arrow pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Buscar producto existente", color = azulClaro, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Asocia este código a un producto que ya existe en tu negocio. Útil cuando el fabricante cambió el código de barras.",
                        color = grisTexto, fontSize = 12.sp, lineHeight = 16.sp)
                }
                Icon(Icons.Default.ArrowForward, contentDescription = null, tint = azulClaro)
            }
        }

        // Opción crear
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onCrear() },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A3A2A))
        ) {
            Row(modifier = Modifier.padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Icon(Icons.Default.AddCircle, contentDescription = null, tint = verde, modifier = Modifier.size(28.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Crear producto nuevo", color = verde, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Registrá este código como un producto nuevo con nombre, precio y stock inicial.",
                        color = grisTexto, fontSize = 12.sp, lineHeight = 16.sp)
                }
                Icon(Icons.Default.ArrowForward, contentDescription = null, tint = verde)
            }
        }
    }
}

// ── Asociar a producto existente ─────────────────────────────
@Composable
fun PantallaAsociarExistente(
    negocioId: String,
    ean: String,
    operador: String,
    onExito: () -> Unit,
    onCancelar: () -> Unit
) {
    // Lists the business's products so one can be chosen. Then it adds the scanned EAN to the
    // chosen product's extra codes (PantallaAsociarExistenteSaveEan).
    val scope = rememberCoroutineScope()
    // Search text typed by the user; each change restarts the filtering effect keyed on it.
    var busqueda by remember { mutableStateOf("") }
    // Full product list, set once by the loading effect and never changed by searching.
    var productos by remember { mutableStateOf<List<ProductoItem>>(emptyList()) }
    // What the LazyColumn actually renders. It is rebuilt from productos whenever busqueda
    // changes.
    var productosFiltrados by remember { mutableStateOf<List<ProductoItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of an empty list.
    var cargando by remember { mutableStateOf(true) }
    // The MutableState objects are passed to PantallaAsociarExistenteSaveEan rather than their
    // values, so the coroutine can write results back after the button's lambda has returned.
    val guardandoState = remember { mutableStateOf(false) }; var guardando by guardandoState
    // Held as a state object so the per-item click handler can change the selection from inside
    // the list.
    val productoSeleccionadoState = remember { mutableStateOf<ProductoItem?>(null) }
    var productoSeleccionado by productoSeleccionadoState
    // A non-empty exito shows the green card. Only the save coroutine can set it, since it
    // receives this state object.
    val exitoState = remember { mutableStateOf("") }; var exito by exitoState
    val errorState = remember { mutableStateOf("") }; var error by errorState

    // Loads the products once per entry into this mode. The filtered list starts as the full list
    // so it shows before any search.
    LaunchedEffect(Unit) {
        // Suspends until the list arrives. cargando is cleared only after both lists are set, so
        // the list never renders half-filled.
        productos = FirebaseHelper.obtenerProductos(negocioId)
        productosFiltrados = productos
        cargando = false
    }

    // Re-filters on every keystroke over the list already loaded, with no new query. The match
    // ignores case and checks name or code. Only an empty string shows everything; a search of
    // spaces is still applied as a filter.
    LaunchedEffect(busqueda) {
        // Example: with busqueda "coca", a product named "Coca Cola" passes because contains is
        // called with ignoreCase = true. A product whose code contains "coca" would also pass.
        productosFiltrados = if (busqueda.isEmpty()) productos
        else productos.filter {
            it.nombre.contains(busqueda, true) ||
                    it.codigo.contains(busqueda, true)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

        Text("Buscá el producto al que pertenece este EAN",
            color = azulClaro, fontSize = 15.sp, fontWeight = FontWeight.Medium)

        // Campo búsqueda
        OutlinedTextField(
            value = busqueda,
            onValueChange = { busqueda = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar por nombre o código", color = grisTexto) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = blanco, unfocusedTextColor = blanco,
                focusedBorderColor = azulClaro, unfocusedBorderColor = grisTexto
            )
        )

        // Success and error cards sit above the list, so messages stay visible while the user
        // scrolls.
        if (exito.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF064E3B))) {
                Text(exito, modifier = Modifier.padding(14.dp), color = verde, fontSize = 14.sp)
            }
        }
        if (error.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEEEE))) {
                Text(error, modifier = Modifier.padding(14.dp), color = rojo, fontSize = 14.sp)
            }
        }

        // Lista de productos
        if (cargando) {
            // align(CenterHorizontally) is the Column scope's alignment, which centres the spinner
            // in the available width.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = dorado)
        } else {
            // weight(1f) lets the list take the height left over by the other children, which
            // keeps the button row below it on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The selected product is matched by id, not by object. This keeps it highlighted
                // when the filter rebuilds the list.
                items(productosFiltrados) { prod ->
                    val seleccionado = productoSeleccionado?.id == prod.id
                    // The click handler is built from this item's current seleccionado value and
                    // the shared selection state. It is therefore rebuilt for every item on each
                    // recomposition, so it always sees the latest selection.
                    Card(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(onClick = PantallaAsociarExistenteItemClick(seleccionado, prod, productoSeleccionadoState)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (productoSeleccionado?.id == prod.id)
                                Color(0xFF0F2030) else Color(0xFF0F1420)
                        ),
                        border = if (productoSeleccionado?.id == prod.id)
                            androidx.compose.foundation.BorderStroke(2.dp, azulClaro) else null,
                        // Called inside a lambda: handed over as the Function3 itself it lacks the bridge Card calls.
                        content = { PantallaAsociarExistenteCardContent(seleccionado, prod)(this) }
                    )
                }
            }

            // The button row is inside the else branch, so Atrás is not shown while the products
            // are still loading.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = onCancelar,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = grisTexto)
                ) { Text("Atrás") }

                // The null check repeats what enabled already guarantees. Setting guardando before
                // launching disables the button at once, so a second tap cannot start a second
                // save.
                Button(
                    onClick = {
                        val prod = productoSeleccionado ?: return@Button
                        guardando = true
                        scope.launch(block = PantallaAsociarExistenteSaveEan(
                            negocioId, prod, ean, operador, onExito, exitoState, errorState, guardandoState
                        ))
                    },
                    modifier = Modifier.weight(1f).height(52.dp),
                    enabled = productoSeleccionado != null && !guardando,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = azulMedio)
                ) {
                    // The spinner replaces the label while saving. Clearing guardando is left to
                    // the launched save, which holds guardandoState.
                    if (guardando) CircularProgressIndicator(Modifier.size(20.dp), color = blanco)
                    else Text("Asociar EAN", color = blanco, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// ── Crear producto nuevo ──────────────────────────────────────
@Composable
fun PantallaCrearNuevo(
    negocioId: String,
    ean: String,
    esDueno: Boolean,
    operador: String,
    onExito: () -> Unit,
    onCancelar: () -> Unit
) {
    // Form that creates a product whose code is the scanned EAN, then tells the owner.
    // Validation runs only when the create button is pressed.
    val scope = rememberCoroutineScope()
    // Each field is held as a state object so the form composable and the save helper can share
    // it. Only nombre and cantidad are read here, both for validation.
    val nombreState = remember { mutableStateOf("") }; val nombre by nombreState
    // Starts as "unidad", which is the first entry of unidades below.
    val unidadState = remember { mutableStateOf("unidad") }
    // Kept as raw text and parsed only when the create button is pressed.
    val cantidadState = remember { mutableStateOf("") }; val cantidad by cantidadState
    // Never checked on press. An empty or non-numeric cost does not block creation.
    val precioCostoState = remember { mutableStateOf("") }
    val guardandoState = remember { mutableStateOf(false) }; var guardando by guardandoState
    // Cleared when a press passes validation, so an old message does not stay next to a new
    // attempt.
    val errorState = remember { mutableStateOf("") }; var error by errorState
    // The default unidad must be one of these entries so a chip starts highlighted. The choice is
    // also shown in the quantity label.
    val unidades = listOf("unidad", "kg", "litro", "docena", "servicio")

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Nuevo producto", color = blanco, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = azulMedio)) {
            // The form gets the state holders themselves, so whatever it writes into them is
            // exactly what the button and guardarProductoNuevo read later.
            PantallaCrearNuevoFormulario(esDueno, ean, operador, nombreState, unidades, unidadState, cantidadState, precioCostoState)
        }
        if (error.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEEEE))) {
                Text(error, modifier = Modifier.padding(14.dp), color = rojo, fontSize = 14.sp)
            }
        }
        // The weighted spacer pushes the button row to the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(
                onClick = onCancelar,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = grisTexto)
            ) { Text("Atrás") }

            Button(
                onClick = {
                    if (nombre.isBlank()) { error = "El nombre es obligatorio"; return@Button }
                    val cant = cantidad.toDoubleOrNull() ?: run { error = "Ingresá una cantidad válida"; return@Button }
                    if (cant <= 0) { error = "Ingresá una cantidad válida"; return@Button }
                    error = ""; guardando = true
                    scope.launch {
                        // cant goes in as the already-parsed Double. Name, unit and cost go in as
                        // state holders and are read when the helper runs.
                        guardarProductoNuevo(negocioId, cant, ean, esDueno, operador, onExito,
                            precioCostoState, nombreState, unidadState, errorState, guardandoState)
                    }
                },
                modifier = Modifier.weight(1f).height(52.dp),
                enabled = !guardando,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = verde)
            ) {
                // While guardando is true the button is disabled and shows a spinner. This lasts
                // through creation, notification and the 800 ms pause.
                if (guardando) CircularProgressIndicator(Modifier.size(20.dp), color = blanco)
                else Text("Crear producto", color = blanco, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Runs the create sequence in the caller's composition scope: parse the cost, create the product,
 * notify the owner, pause, then call onExito. Each step is awaited in turn, so the owner is
 * notified only after crearProducto returns without throwing.
 */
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

        // The name is trimmed before saving, so "  Leche " is stored as "Leche". The unit is
        // stored exactly as chosen from the chips.
        FirebaseHelper.crearProducto(
            negocioId,
            nombre.value.trim(),
            unidad.value,
            cant,
            ean,
            pCosto,
            esDueno,
            operador
        )

        // Only a non-owner's message gets the warning line. For an owner the message ends with
        // "Operador: …" followed by a newline and an empty string.
        val avisoCosto = if (!esDueno) "⚠️ Sin precio de costo — revisá y actualizalo" else ""
        // The name is trimmed again here, so the message matches the stored name.
        val mensaje = "➕ Producto nuevo creado: ${nombre.value.trim()}\n" +
                "EAN: $ean · Cantidad: ${formatearCantidad(cant, unidad.value)}\n" +
                "Operador: $operador\n$avisoCosto"
            // This call is also awaited; if it throws, the product stays created but onExito is
            // not called.
            FirebaseHelper.notificarDuenoPorChat(negocioId, mensaje)

        // During this pause guardando is still true, so the button stays disabled and shows its
        // spinner until the screen is left.
        delay(800)
        // onExito leaves the screen, and guardando is still set back to false after it returns.
        onExito()
    } catch (e: Exception) {
        // A failure in either the create or the notify call lands here, so onExito is skipped even
        // when the product was already created.
        error.value = "Error al crear: ${e.message}"
    }
    // Runs on success and failure alike, because the catch swallows every exception.
    guardando.value = false
}

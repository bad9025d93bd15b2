/*
 * Shows a full-screen, searchable list of a business's active products, from which one product is
 * picked. On opening, it reads every product whose "activo" field is true from that business's
 * "productos" subcollection in Firestore, keeps them in one list sorted by name, and shows a
 * filtered copy of that list. The filter is recomputed whenever the query or the loaded list
 * changes. Tapping a card passes the product's code, or its document id when the code is missing
 * or empty, to onProductoSeleccionado.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Pantalla de búsqueda manual de productos.
 * Muestra TODOS los productos con búsqueda por nombre o código.
 */
@Composable
fun BusquedaManualScreen(
    negocioId: String,
    onProductoSeleccionado: (codigoBarra: String) -> Unit,
    onVolver: () -> Unit
) {
    var query           by remember { mutableStateOf("") }
    var productos       by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var cargando        by remember { mutableStateOf(false) }
    var errorCarga      by remember { mutableStateOf("") }
    var todosLosProductos by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Attached to the search field below and asked for focus by the last effect, so the field is
    // focused as soon as the screen appears.
    val focusRequester  = remember { FocusRequester() }

    // Cargar todos los productos al abrir
    LaunchedEffect(negocioId) {
        cargando = true
        try {
            val snap = FirebaseFirestore.getInstance()
                .collection("negocios").document(negocioId)
                .collection("productos")
                .whereEqualTo("activo", true)
                .get().await()
            // Each document's fields are copied into a mutable map with "_id" added as the
            // document id; a document with null data becomes a map holding only "_id".
            todosLosProductos = snap.documents.map { doc ->
                (doc.data?.toMutableMap() ?: mutableMapOf<String, Any>()).apply {
                    this["_id"] = doc.id
                }
            }.sortedBy { it["nombre"] as? String ?: "" }
            productos = todosLosProductos
        } catch (e: Exception) { errorCarga = "No se pudieron cargar los productos: ${e.message}" }
        // Runs after both success and failure, so the spinner always ends.
        cargando = false
    }

    // Filtrar en tiempo real al escribir
    // Also reruns when the load ends, so a query typed while loading filters the loaded list.
    LaunchedEffect(query, todosLosProductos) {
        // A query of only spaces counts as blank and shows the full list.
        productos = if (query.isBlank()) {
            todosLosProductos
        } else {
            // Matching is a case-insensitive substring test on name or code. For example, the
            // query "Coca" becomes "coca" and matches a product named "Coca Cola 1L", and "780"
            // matches any code containing those digits.
            val q = query.lowercase()
            todosLosProductos.filter { prod ->
                val nombre = (prod["nombre"] as? String ?: "").lowercase()
                val codigo = (prod["codigo"] as? String ?: "").lowercase()
                nombre.contains(q) || codigo.contains(q)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(azulOscuro)) {

        // Header
        Row(
            modifier  = Modifier.fillMaxWidth().background(azulMedio).padding(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(
                onClick         = onVolver,
                contentPadding  = PaddingValues(0.dp)
            ) { Text("←", color = dorado, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            Text("Buscar producto", color = blanco, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
        }

        // Campo de búsqueda
        Column(modifier = Modifier.padding(16.dp)) {
            OutlinedTextField(
                value           = query,
                onValueChange   = { query = it },
                modifier        = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label           = { Text("Nombre o código") },
                placeholder     = { Text("Ej: coca cola, 780...", color = grisTexto) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine      = true,
                colors          = OutlinedTextFieldDefaults.colors(
                    focusedTextColor   = blanco, unfocusedTextColor   = blanco,
                    cursorColor        = dorado, focusedBorderColor   = dorado,
                    unfocusedBorderColor = grisTexto
                )
            )
            // Uses isNotEmpty, so the button also appears for a query of spaces only.
            if (query.isNotEmpty()) {
                // Clearing the query re-triggers the filter effect, which restores the full list.
                TextButton(onClick = { query = "" }, contentPadding = PaddingValues(0.dp)) {
                    Text("Limpiar búsqueda", color = grisTexto, fontSize = 12.sp)
                }
            }
        }

        // Contador de resultados
        if (!cargando) {
            // Traced: 1 product and no query gives "1 producto en total"; 3 products with a query
            // gives "3 productos encontrados".
            Text(
                "${productos.size} producto${if (productos.size != 1) "s" else ""}${if (query.isNotEmpty()) " encontrados" else " en total"}",
                modifier  = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color     = grisTexto,
                fontSize  = 12.sp
            )
        }

        // While loading, only the spinner shows, and the counter above is hidden as well.
        if (cargando) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = dorado)
            }
        } else if (productos.isEmpty()) {
            // Sin resultados
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("😕", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    // A load error takes precedence over the no-match text, which takes precedence
                    // over the empty-catalog text.
                    Text(
                        if (errorCarga.isNotEmpty()) errorCarga else if (query.isNotEmpty()) "No se encontró \"$query\"" else "No hay productos cargados",
                        color     = grisTexto,
                        fontSize  = 14.sp
                    )
                }
            }
        } else {
            LazyColumn(
                modifier            = Modifier.fillMaxSize(),
                contentPadding      = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Products are used directly as items with no key, so each row is tied to its
                // position in the list.
                items(productos) { producto ->
                    ProductoItem(
                        producto   = producto,
                        onClick    = {
                            // Si tiene código lo usa; si no usa el ID del documento como "código" sintético
                            val codigo = (producto["codigo"] as? String)
                                ?.takeIf { it.isNotEmpty() }
                                ?: producto["_id"] as? String
                                ?: return@ProductoItem
                            onProductoSeleccionado(codigo)
                        }
                    )
                }
            }
        }
    }

    // Focus automático al campo de búsqueda
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * One product of the search list: a clickable card whose content is BusquedaManualCardContent.
 */
@Composable
fun ProductoItem(producto: Map<String, Any>, onClick: () -> Unit) {
    // Missing or mistyped fields fall back to defaults: 0 for stock and precio, "unidad" for
    // unidad, and "" for text fields. The whole map is passed too, as prod.
    val contenido = BusquedaManualCardContent(
        prod = producto,
        nombre = producto["nombre"] as? String ?: "",
        codigo = producto["codigo"] as? String ?: "",
        stock = producto["stock"] as? Number ?: 0,
        unidad = producto["unidad"] as? String ?: "unidad",
        precio = producto["precio"] as? Number ?: 0,
        sector = producto["sector"] as? String ?: ""
    )
    // The whole card is the tap target, so a tap anywhere on it fires onClick.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = azulMedio)
    ) {
        // Calls invoke with contenido as receiver inside the card's content, so the card shows
        // whatever that call emits.
        with(contenido) { invoke() }
    }
}

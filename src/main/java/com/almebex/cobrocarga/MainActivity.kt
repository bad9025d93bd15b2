/*
 * Runs the whole clerk app in one activity, whose Compose tree switches screens by a Pantalla
 * value held in state. CobroCargaApp waits for the first DataStore snapshot and shows ConfigScreen
 * while no shop id is stored. Otherwise it routes between the start of a load, scanning, product,
 * new EAN, manual search, summary and order reception. The current load session and the items
 * confirmed in it are composable state shared by these screens, and starting a new load clears
 * both. Opening a product first looks up the session supplier's active order in a coroutine, so
 * the product screen appears only after that lookup ends.
 */
package com.almebex.cobrocarga

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CobroCargaApp() }
    }
}

// ---------- Pantallas de la app ----------
private sealed interface Pantalla {
    data object IniciarCarga : Pantalla
    data object Scan : Pantalla
    /**
     * pedido is null when the session's supplier has no active order or when the lookup failed.
     */
    data class Producto(val ean: String, val pedido: PedidoActivo?) : Pantalla
    data class EanNuevo(val ean: String) : Pantalla
    data object Busqueda : Pantalla
    data class Resumen(val items: List<ItemCargado>) : Pantalla
    data class Recepcion(val pedido: PedidoActivo) : Pantalla
}

@Composable
private fun CobroCargaApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs by remember { context.dataStore.data }.collectAsState(initial = null)
    var pantalla by remember { mutableStateOf<Pantalla>(Pantalla.IniciarCarga) }
    var esDueno by remember { mutableStateOf(false) }
    var sesion by remember { mutableStateOf<SesionCarga?>(null) }
    // These are kept with remember only, so they last as long as this composition; recreating the
    // activity starts again at IniciarCarga with no session and no items.
    var items by remember { mutableStateOf<List<ItemCargado>>(emptyList()) }

    // Until DataStore delivers its first snapshot, prefs is null and nothing is drawn, so a
    // configured device never briefly shows the configuration screen.
    val p = prefs ?: return
    val negocioId = p[KEY_NEGOCIO_ID]
    if (negocioId == null) {
        ConfigScreen(onConfigurado = { _, _ -> pantalla = Pantalla.IniciarCarga })
        return
    }
    val operador = p[KEY_OPERADOR] ?: "Repositor"
    val volver = { pantalla = Pantalla.Scan }
    // This is also wired to reconfiguration and to both summary buttons, so leaving the summary
    // either way drops the confirmed items.
    val nuevaCarga = { sesion = null; items = emptyList(); pantalla = Pantalla.IniciarCarga }
    // The product screen gets the active order of the session's supplier, read before it opens.
    val abrirProducto = { ean: String ->
        scope.launch {
            // Any failure of the lookup counts as having no active order. Each call launches its
            // own coroutine, so when two overlap, the one that finishes last sets the screen.
            val pedido = try {
                PedidoHelper.obtenerPedidosActivos(negocioId).find { it.proveedorId == sesion?.proveedor?.id }
            } catch (e: Exception) { null }
            pantalla = Pantalla.Producto(ean, pedido)
        }
        Unit
    }

    when (val actual = pantalla) {
        Pantalla.IniciarCarga -> IniciarCargaScreen(negocioId, operador) { sesion = it; pantalla = Pantalla.Scan }
        Pantalla.Scan -> ScanScreen(
            negocioId = negocioId,
            esDueno = esDueno,
            sesionCarga = sesion,
            itemsCargados = items,
            onEanEncontrado = abrirProducto,
            onEanNuevo = { pantalla = Pantalla.EanNuevo(it) },
            onToggleDueno = { esDueno = it },
            onReconfigurar = nuevaCarga,
            onNuevaCarga = nuevaCarga,
            onBusquedaManual = { pantalla = Pantalla.Busqueda },
            onFinalizarCarga = { pantalla = Pantalla.Resumen(it) },
            onRecepcion = { pantalla = Pantalla.Recepcion(it) }
        )
        is Pantalla.Producto -> ProductoEncontradoScreen(
            negocioId, actual.ean, esDueno, sesion, actual.pedido,
            onConfirmado = { items = items + it },
            onVolver = volver
        )
        is Pantalla.EanNuevo -> EanNuevoScreen(negocioId, actual.ean, esDueno, onVolver = volver)
        Pantalla.Busqueda -> BusquedaManualScreen(negocioId, onProductoSeleccionado = abrirProducto, onVolver = volver)
        is Pantalla.Resumen -> ResumenFinalCargaScreen(sesion, actual.items, onNuevaCarga = nuevaCarga, onVolver = nuevaCarga)
        is Pantalla.Recepcion -> RecepcionScreen(negocioId, actual.pedido, operador, onFinalizarRecepcion = volver, onCerrar = volver)
    }
}

/*
 * Helpers shared by the UI tests. cargaIniciada chains negocioNuevo, producto, configurar and
 * iniciarCarga, so a test begins on the scan screen of a new shop whose id it gets back. Every
 * wait gives up after ten seconds, which fails the test. The scan helpers answer the activity's
 * pending launch for result, so each scan consumes exactly one launch.
 */
package com.almebex.cobrocarga

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// Shared steps of the tests: data seeded in the Firestore stand-in through its own API, and the
// clerk's steps through MainActivity.
typealias Regla = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * This is a getter, so every use asks FirebaseFirestore for its instance again.
 */
val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

fun negocio(id: String) = db.collection("negocios").document(id)

/** A new shop with PIN 1234 and the supplier "Lácteos Sur" (id prov1); returns its id. */
fun negocioNuevo(): String {
    // Each test gets a fresh id: "neg" plus the first 12 characters of a random UUID with its
    // dashes removed, 15 characters in all. This keeps tests from seeing each other's data.
    val id = "neg" + UUID.randomUUID().toString().replace("-", "").take(12)
    negocio(id).set(mapOf("nombre" to "Almacén Centro", "pin_dueno" to "1234"))
    negocio(id).collection("proveedores").document("prov1").set(mapOf("nombre" to "Lácteos Sur", "rubro" to "Lácteos"))
    return id
}

/**
 * The tests count on these seeded values: stock 10, sale price 150, cost 100, unit unidad, and
 * active.
 */
fun producto(negocioId: String, id: String, nombre: String, codigo: String, stock: Double = 10.0, extra: List<String> = emptyList()) {
    negocio(negocioId).collection("productos").document(id).set(mapOf(
        "nombre" to nombre, "codigo" to codigo, "codigos_extra" to extra, "unidad" to "unidad",
        "stock" to stock, "precio" to 150.0, "precio_costo" to 100.0, "activo" to true))
}

/**
 * The path is split at its last slash: productos/p1 reads document p1 of productos, and a nested
 * path keeps everything before the last slash as the collection path. The !! fails the test when
 * the document has no data.
 */
fun datos(negocioId: String, path: String): Map<String, Any> =
    negocio(negocioId).collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result.data!!

/**
 * Waits until at least one node shows the text; without substring, the whole text must match.
 */
fun Regla.esperar(texto: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * onNode requires exactly one clickable node with this text, so an ambiguous label fails the tap.
 */
fun Regla.tocar(texto: String, substring: Boolean = false) {
    esperar(texto, substring)
    // The click action itself: on the small default screen some buttons lie outside the window.
    onNode(hasText(texto, substring) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
}

/** Stores the device configuration for a shop, as a scanned configuration QR does. */
fun Regla.configurar(negocioId: String, operador: String = "Ana") {
    runBlocking {
        // One edit clears and writes all three keys at once, so the app never sees a
        // half-configured device.
        activity.dataStore.edit {
            it.clear()
            it[KEY_NEGOCIO_ID] = negocioId
            it[KEY_NEGOCIO_NOMBRE] = "Almacén Centro"
            it[KEY_OPERADOR] = operador
        }
    }
    esperar("Empezar a cargar →")
}

/** A configured new shop with Leche entera (p1) and Yogur frutilla (p2), and a load started on ScanScreen; returns its id. */
fun Regla.cargaIniciada(antes: (String) -> Unit = {}): String {
    val id = negocioNuevo()
    producto(id, "p1", "Leche entera", "7790001000011", extra = listOf("7790001999999"))
    producto(id, "p2", "Yogur frutilla", "7790002000022")
    // The hook runs after the default products are seeded and before configuration, so anything it
    // adds already exists when the app first reads the shop.
    antes(id)
    configurar(id)
    iniciarCarga()
    return id
}

fun Regla.iniciarCarga(nroFactura: String = "A-0001") {
    onNodeWithText("Nro. de factura").performTextInput(nroFactura)
    tocar("Seleccioná un proveedor...")
    tocar("Lácteos Sur")
    tocar("Empezar a cargar →")
    esperar("Ingreso de mercadería")
}

/** Hands the last launched scanner the code, as zxing's CaptureActivity does. */
fun Regla.entregarEscaneo(codigo: String) {
    val shadow = shadowOf(activity as ComponentActivity)
    val lanzado = shadow.nextStartedActivityForResult
    // Consumes the next launch queued for a result and answers it with the code in the extra that
    // the scanner sets.
    shadow.receiveResult(lanzado.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, codigo))
}

fun Regla.escanear(codigo: String) {
    esperar("Ingreso de mercadería")
    esperarSin("👤 ") // ScanScreen reads the operator as it opens; until then its button asks for a name
    tocar("Escanear", substring = true)
    entregarEscaneo(codigo)
}

/** A pending order of supplier prov1 for the given (name, quantity) lines; returns its id. */
fun pedidoPendiente(negocioId: String, vararg items: Pair<String, Double>): String {
    val ref = negocio(negocioId).collection("pedidos_proveedor").add(mapOf(
        "estado" to "pendiente", "proveedor_id" to "prov1", "proveedor_nombre" to "Lácteos Sur",
        "creado_en" to Timestamp(1_767_268_800L, 0), // 2026-01-01 12:00 UTC
        "items" to items.map { (nombre, cantidad) -> mapOf("nombre" to nombre, "cantidad" to cantidad, "unidad" to "unidad") }
    )).result
    return ref.id
}

fun Regla.cargarCantidad(cantidad: String) {
    esperar("Producto encontrado")
    // Finds the quantity field by the start of its label, whatever unit follows the parenthesis.
    escribir("Cantidad (", cantidad)
    tocar("✅  Confirmar ingreso")
}

fun Regla.escribir(etiqueta: String, texto: String) {
    esperar(etiqueta, substring = true)
    // hasSetTextAction skips chips and buttons that share the text. performTextReplacement
    // replaces the field's whole content instead of appending to it.
    onNode(hasSetTextAction() and hasText(etiqueta, substring = true)).performTextReplacement(texto)
}

fun Regla.esperarSin(texto: String) = waitUntil(10_000) { onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty() }

fun Regla.modoDueno() {
    tocar("🔐 Modo dueño")
    // 1234 is the owner PIN that negocioNuevo seeds.
    escribir("PIN", "1234")
    tocar("Modo dueño")
    esperar("🔓 Salir del modo dueño")
}

/** Types into a field of a lazy list, scrolling to it first (rows out of sight are not composed). */
fun Regla.escribirEnLista(etiqueta: String, texto: String) {
    // performScrollToNode needs exactly one scrollable node on screen.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(etiqueta, substring = true))
    escribir(etiqueta, texto)
}

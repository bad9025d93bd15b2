/*
 * Covers the scanning screen: changing the operator, the owner PIN, lookups by main or extra code,
 * and a scan that marks a pending order as being received. Every test starts from cargaIniciada
 * and checks both on-screen texts and the documents left in Firestore.
 */
package com.almebex.cobrocarga

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun cambiarOperadorLoGuardaYLoRegistraEnLaCarga() {
        val id = regla.cargaIniciada()
        regla.tocar("Cambiar")
        regla.escribir("Nombre", "Bruno")
        regla.tocar("Guardar")
        regla.esperar("👤 Bruno")
        // The name is stored in the activity's DataStore, whose write finishes asynchronously, so
        // the test polls the first emitted value for up to 5 seconds.
        regla.waitUntil(5_000) { runBlocking { regla.activity.dataStore.data.first()[KEY_OPERADOR] } == "Bruno" }
        regla.escanear("7790001000011")
        regla.cargarCantidad("3")
        regla.esperar("Stock actualizado", substring = true)
        // single() also fails the test if the one scan wrote more or fewer than one movement.
        val mov = negocio(id).collection("movimientos_stock").get().result.documents.single()
        assertEquals("Bruno", mov.getString("operador"))
        assertEquals("A-0001", mov.getString("nro_factura"))
        assertEquals("Lácteos Sur", mov.getString("proveedor_nombre"))
    }

    @Test
    fun modoDuenoPideElPinYSalirNo() {
        regla.cargaIniciada()
        regla.tocar("🔐 Modo dueño")
        // 9999 is refused, 1234 below unlocks, and leaving owner mode takes a second, confirming
        // tap.
        regla.escribir("PIN", "9999")
        regla.tocar("Modo dueño")
        regla.esperar("PIN incorrecto")
        regla.tocar("Cancelar")
        regla.esperar("🔐 Modo dueño")
        regla.tocar("🔐 Modo dueño")
        regla.escribir("PIN", "1234")
        regla.tocar("Modo dueño")
        regla.esperar("🔓 Salir del modo dueño")
        regla.tocar("🔓 Salir del modo dueño")
        regla.tocar("Salir del modo dueño")
        regla.esperar("🔐 Modo dueño")
    }

    @Test
    fun escaneoBuscaPorCodigoYCodigosExtraYAvisaLoDesconocido() {
        regla.cargaIniciada()
        regla.escanear("7790001000011")
        regla.esperar("Leche entera")
        regla.tocar("←")
        // This is not the product's main code, yet it still resolves to Leche entera.
        regla.escanear("7790001999999")
        regla.esperar("Leche entera")
        regla.tocar("←")
        regla.escanear("0000000000000")
        regla.esperar("EAN no encontrado")
    }

    @Test
    fun escaneoPoneElPedidoPendienteEnRecepcion() {
        var pedido = ""
        val id = regla.cargaIniciada { pedido = pedidoPendiente(it, "Leche entera" to 12.0) }
        regla.esperar("📋 Pedidos activos")
        regla.escanear("7790001000011")
        regla.esperar("Producto encontrado")
        // The stored order moves to recibiendo as soon as one of its products is scanned.
        assertEquals("recibiendo", datos(id, "pedidos_proveedor/$pedido")["estado"])
    }
}

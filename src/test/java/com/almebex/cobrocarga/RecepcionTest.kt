/*
 * Drives MainActivity under Robolectric through receiving a pending supplier order. Each test
 * seeds Firestore in the block passed to cargaIniciada, which hands back the business id. It then
 * waits for and taps on-screen texts through the rule. At the end it reads the stored documents
 * through datos and negocio to check stock, the order's closed state and the single notification
 * written.
 */
package com.almebex.cobrocarga

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecepcionTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun recepcionRetomaCuentaYCierraElPedidoConSusDiferencias() {
        var pedido = ""
        val id = regla.cargaIniciada {
            producto(it, "p3", "Queso cremoso", "7790003000033")
            pedido = pedidoPendiente(it, "Leche entera" to 12.0, "Yogur frutilla" to 10.0, "Queso cremoso" to 5.0)
            // A received count already stored for p1 makes the screen resume partway through,
            // which is why it shows 1 / 3 and 12 before anything is typed.
            negocio(it).collection("pedidos_proveedor").document(pedido).collection("items_recibidos").document("p1")
                .set(mapOf("nombre_producto" to "Leche entera", "cantidad_recibida" to 12.0))
        }
        regla.esperar("📋 Pedidos activos")
        regla.tocar("Continuar")
        regla.esperar("📦 Lácteos Sur")
        regla.esperar("Pedido del 01/01/2026")
        regla.esperar("1 / 3")
        regla.esperar("12")
        regla.escribirEnLista("Recibido de Yogur frutilla", "8")
        // 8 against the 10 ordered is a shortfall; 7 against the 5 ordered, below, is a surplus.
        regla.esperar("⬇️ Falta")
        regla.escribirEnLista("Recibido de Queso cremoso", "7")
        regla.esperar("⬆️ Sobra")
        regla.esperar("3 / 3")
        regla.tocar("🏁  Finalizar recepción")
        regla.tocar("Confirmar")
        regla.esperar("Ingreso de mercadería")

        // 22, 18 and 17 are each 10 more than the 12, 8 and 7 counted for the three lines.
        assertEquals(22.0, datos(id, "productos/p1")["stock"])
        assertEquals(18.0, datos(id, "productos/p2")["stock"])
        assertEquals(17.0, datos(id, "productos/p3")["stock"])
        val cerrado = datos(id, "pedidos_proveedor/$pedido")
        assertEquals("cerrado", cerrado["estado"])
        // The summary keeps the order's line order: Leche entera matched, Yogur frutilla came
        // short and Queso cremoso came over.
        assertEquals(listOf("OK", "FALTA", "SOBRA"), (cerrado["resumen_diferencias"] as List<*>).map { (it as Map<*, *>)["estado"] })
        val aviso = negocio(id).collection("notificaciones_sistema").get().result.documents.single().getString("mensaje")!!
        assertTrue(aviso, aviso.contains("⬇️ Yogur frutilla: pedido 10.0 · recibido 8.0") && aviso.contains("⬆️ Queso cremoso"))
        // Only lines with a difference go into the message.
        assertFalse(aviso, aviso.contains("Leche entera"))
        regla.esperarSin("📋 Pedidos activos")
    }

    @Test
    fun unaLineaSinProductoNoFrenaLasDemasYQuedaComoFaltante() {
        var pedido = ""
        val id = regla.cargaIniciada { pedido = pedidoPendiente(it, "Leche entera" to 12.0, "Producto dado de baja" to 4.0) }
        regla.tocar("Continuar")
        regla.escribirEnLista("Recibido de Leche entera", "12")
        regla.esperar("✅ OK")
        regla.tocar("🏁  Finalizar recepción")
        // The uncounted line is warned about before confirming, and it ends as a shortfall with
        // 0.0 received.
        regla.esperar("⚠️ 1 productos sin recibir")
        regla.tocar("Confirmar")
        regla.esperar("Ingreso de mercadería")
        assertEquals(22.0, datos(id, "productos/p1")["stock"])
        assertEquals("cerrado", datos(id, "pedidos_proveedor/$pedido")["estado"])
        val aviso = negocio(id).collection("notificaciones_sistema").get().result.documents.single().getString("mensaje")!!
        assertTrue(aviso, aviso.contains("⬇️ Producto dado de baja: pedido 4.0 · recibido 0.0"))
    }
}

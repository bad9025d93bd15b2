/*
 * UI tests of the product screen, reached by manual search or by scan: loading stock, owner price
 * changes, and loading against a supplier's pending order. Each test checks what the screen shows
 * and what ends up in Firestore.
 */
package com.almebex.cobrocarga

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductoTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun busquedaManualFiltraPorNombreOCodigoYAbreElProducto() {
        // Adds a product with an empty code and an inactive one; the total of 3 shows the inactive
        // product is left out of the search list.
        regla.cargaIniciada {
            producto(it, "sincodigo00000001", "Queso cremoso", "")
            negocio(it).collection("productos").document("p4").set(mapOf("nombre" to "Leche vieja", "codigo" to "1", "activo" to false))
        }
        regla.tocar("🔍 Buscar por código de barras o nombre")
        regla.esperar("3 productos en total")
        // Lowercase "lech" finds Leche entera but not the inactive Leche vieja, so the filter
        // ignores case and skips inactive products.
        regla.escribir("Nombre o código", "lech")
        regla.esperar("1 producto encontrados")
        regla.escribir("Nombre o código", "7790002")
        regla.esperar("Yogur frutilla")
        regla.esperar("1 producto encontrados")
        regla.escribir("Nombre o código", "queso")
        regla.tocar("Queso cremoso", substring = true)
        regla.esperar("Producto encontrado")
        // A product without a code opens showing its document id in place of an EAN.
        regla.esperar("EAN: sincodigo00000001")
    }

    @Test
    fun cargarStockSumaRegistraYListaElItem() {
        val id = regla.cargaIniciada()
        regla.escanear("7790001000011")
        // Zero is refused as a quantity; 4 then lands on the seeded stock of 10, giving 14.
        regla.cargarCantidad("0")
        regla.esperar("Ingresá una cantidad válida")
        regla.escribir("Cantidad (", "4")
        regla.tocar("✅  Confirmar ingreso")
        regla.esperar("✅ Stock actualizado: +4 unidad de Leche entera", substring = true)
        assertEquals(14.0, datos(id, "productos/p1")["stock"])
        val mov = negocio(id).collection("movimientos_stock").get().result.documents.single()
        assertEquals(4.0, mov.getDouble("cantidad"))
        // A plain load writes one stock movement and no system notification.
        assertTrue(negocio(id).collection("notificaciones_sistema").get().result.isEmpty)
        regla.tocar("←")
        // Going back lists the confirmed item in the session's count.
        regla.esperar("✅ Cargados en esta sesión (1)")
        regla.esperar("4 unidad")
    }

    @Test
    fun duenoCambiaCostoYVentaYSeLeAvisa() {
        val id = regla.cargaIniciada()
        regla.modoDueno()
        regla.escanear("7790001000011")
        regla.escribir("Nuevo precio de costo", "120")
        regla.escribir("Nuevo precio de venta", "180")
        // A cost of 120 and a sale price of 180 give a margin of (180 - 120) / 120 = 50.0% and a
        // stored ganancia of 60.
        regla.esperar("50.0%", substring = true)
        regla.cargarCantidad("2")
        regla.esperar("Stock actualizado", substring = true)
        val p = datos(id, "productos/p1")
        assertEquals(120.0, p["precio_costo"])
        assertEquals(180.0, p["precio"])
        assertEquals(60.0, p["ganancia"])
        val aviso = negocio(id).collection("notificaciones_sistema").get().result.documents.single().getString("mensaje")!!
        // Both price changes arrive in a single notification.
        assertTrue(aviso, aviso.contains("Cambio de precio de COSTO: Leche entera") && aviso.contains("Cambio de precio de VENTA"))
    }

    @Test
    fun conPedidoActivoMuestraLaLineaYRegistraLoRecibido() {
        var pedido = ""
        val id = regla.cargaIniciada { pedido = pedidoPendiente(it, "Leche entera" to 12.0) }
        regla.escanear("7790001000011")
        // The seeded order of 12 shows on the product; 10 reports a shortfall and 12 reports the
        // quantity as correct.
        regla.esperar("📋 Pedido: 12 unidad")
        regla.escribir("Cantidad (", "10")
        regla.esperar("⬇️ Falta: se pidieron 12 unidad")
        regla.escribir("Cantidad (", "12")
        regla.esperar("✅ Cantidad correcta")
        regla.tocar("✅  Confirmar ingreso")
        regla.esperar("Stock actualizado", substring = true)
        // The received line is stored under the product's document id, inside items_recibidos of
        // that order.
        val recibido = datos(id, "pedidos_proveedor/$pedido/items_recibidos/p1")
        assertEquals(12.0, recibido["cantidad_recibida"])
        assertEquals(12.0, recibido["cantidad_pedida"])
        regla.tocar("←")
        regla.escanear("7790002000022")
        // A product that the pending order does not list is flagged as not ordered.
        regla.esperar("⚠️ Este producto no está en el pedido")
    }
}

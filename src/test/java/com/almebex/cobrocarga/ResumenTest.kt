/*
 * Checks that finishing a load of two scanned products shows a summary with the supplier, the
 * invoice and both product names, and that starting another load clears the session list.
 */
package com.almebex.cobrocarga

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResumenTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun finalizarCargaMuestraElResumenYEmpiezaOtraVacia() {
        regla.cargaIniciada()
        regla.escanear("7790001000011")
        regla.cargarCantidad("3")
        regla.esperar("Stock actualizado", substring = true)
        regla.tocar("←")
        regla.escanear("7790002000022")
        regla.cargarCantidad("6")
        regla.esperar("Stock actualizado", substring = true)
        regla.tocar("←")
        regla.esperar("✅ Cargados en esta sesión (2)")
        // The finish button carries the session count and asks for confirmation before closing.
        regla.tocar("✓  Finalizar carga (2 productos)")
        regla.tocar("Sí, finalizar")
        regla.esperar("✅ Carga finalizada")
        regla.esperar("🚚 Lácteos Sur")
        regla.esperar("Factura: A-0001")
        regla.esperar("2 productos registrados")
        regla.esperar("Leche entera")
        regla.esperar("Yogur frutilla")
        regla.tocar("📦 + Nueva carga (otro proveedor)")
        regla.iniciarCarga("B-0043")
        regla.esperar("Escaneá o buscá productos para iniciar la carga")
        // B-0043 starts a fresh load, so no product from the first load may remain.
        regla.esperarSin("Leche entera")
    }
}

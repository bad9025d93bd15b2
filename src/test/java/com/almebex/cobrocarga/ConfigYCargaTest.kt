/*
 * Robolectric UI tests of first-run configuration by QR and of the start-of-load form. Each test
 * drives a fresh MainActivity through the compose rule and the helpers in Escenario. Configuration
 * lives in the app's DataStore, so each test clears or writes it before the screen under test
 * appears.
 */
package com.almebex.cobrocarga

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigYCargaTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    private fun sinConfigurar() {
        // Wiping every key leaves no shop id, so the app drops to the configuration screen, and
        // this waits for that screen's scan button.
        runBlocking { regla.activity.dataStore.edit { it.clear() } }
        regla.esperar("📷  Escanear QR")
    }

    @Test
    fun qrDeConfiguracionGuardaElNegocioYAbreLaCarga() {
        val id = negocioNuevo()
        sinConfigurar()
        regla.tocar("📷  Escanear QR")
        // The QR's last segment differs from the shop's name. The assertions below show that the
        // stored name comes from the shop document and that the operator falls back to its
        // default.
        regla.entregarEscaneo("cobrocarga://config/$id/Otro nombre")
        regla.esperar("Empezar a cargar →")
        val prefs = runBlocking { regla.activity.dataStore.data.first() }
        assertEquals(id, prefs[KEY_NEGOCIO_ID])
        assertEquals("Almacén Centro", prefs[KEY_NEGOCIO_NOMBRE])
        assertEquals("Repositor", prefs[KEY_OPERADOR])
    }

    @Test
    fun qrInvalidoOIncompletoOInexistenteMuestraSuError() {
        sinConfigurar()
        regla.tocar("📷  Escanear QR")
        // Three rejections in turn: a code outside the app's scheme, one without a shop id, and
        // one naming a shop that does not exist. Each needs a new scan because entregarEscaneo
        // consumes one launch.
        regla.entregarEscaneo("https://example.com/otro")
        regla.esperar("QR inválido", substring = true)
        regla.tocar("📷  Escanear QR")
        regla.entregarEscaneo("cobrocarga://config/")
        regla.esperar("QR incompleto", substring = true)
        regla.tocar("📷  Escanear QR")
        regla.entregarEscaneo("cobrocarga://config/noexiste/X")
        regla.esperar("No se encontró el negocio", substring = true)
    }

    @Test
    fun iniciarCargaPideFacturaYProveedor() {
        val id = negocioNuevo()
        regla.configurar(id)
        // Tapping start with nothing filled in reports the invoice first; the missing supplier is
        // reported only once the invoice is typed.
        regla.tocar("Empezar a cargar →")
        regla.esperar("Ingresá el número de factura o remito")
        regla.onNodeWithText("Nro. de factura").performTextInput("R-77")
        regla.tocar("Empezar a cargar →")
        regla.esperar("Seleccioná un proveedor")
        regla.tocar("Seleccioná un proveedor...")
        regla.tocar("Lácteos Sur")
        regla.tocar("Empezar a cargar →")
        regla.esperar("🚚 Lácteos Sur")
        regla.esperar("Factura: R-77")
    }
}

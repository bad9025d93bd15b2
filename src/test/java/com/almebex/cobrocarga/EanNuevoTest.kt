/*
 * UI tests of the flow for a scanned EAN that no product has: linking it to an existing product,
 * and creating a new product in owner mode. Both check the Firestore writes and the single system
 * notification. Both then scan the same code again to show that it is now found.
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
class EanNuevoTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun asociarAProductoExistenteLoHaceEncontrable() {
        val id = regla.cargaIniciada()
        // This code is neither product's main code nor an extra code, so scanning it opens the
        // new-EAN flow.
        regla.escanear("7790009000099")
        regla.tocar("Buscar producto existente")
        regla.esperar("Leche entera", substring = true)
        regla.escribir("Buscar por nombre o código", "yog")
        regla.esperarSin("Leche entera")
        // Tapping the same row toggles its selection: select, deselect, then select again before
        // associating.
        regla.tocar("Yogur frutilla", substring = true)
        regla.esperar("✓")
        regla.tocar("Yogur frutilla", substring = true)
        regla.esperarSin("✓")
        regla.tocar("Yogur frutilla", substring = true)
        regla.tocar("Asociar EAN")
        regla.esperar("✅ EAN 7790009000099 asociado a Yogur frutilla")
        regla.esperar("Ingreso de mercadería")
        // The code is appended to codigos_extra, and the rescan below finds the product through
        // that list.
        assertEquals(listOf("7790009000099"), datos(id, "productos/p2")["codigos_extra"])
        val aviso = negocio(id).collection("notificaciones_sistema").get().result.documents.single().getString("mensaje")!!
        assertTrue(aviso, aviso.contains("Nuevo EAN asociado: 7790009000099 → Yogur frutilla"))
        regla.escanear("7790009000099")
        regla.esperar("Producto encontrado")
        regla.esperar("Yogur frutilla")
    }

    @Test
    fun crearProductoNuevoValidaYLoGuarda() {
        val id = regla.cargaIniciada()
        regla.modoDueno()
        regla.escanear("7790009000099")
        regla.tocar("Crear producto nuevo")
        // Validation runs in order: an empty name is reported first, then a quantity that does not
        // parse.
        regla.tocar("Crear producto")
        regla.esperar("El nombre es obligatorio")
        regla.escribir("Nombre del producto", "Galletitas")
        regla.escribir("Cantidad", "muchas")
        regla.tocar("Crear producto")
        regla.esperar("Ingresá una cantidad válida")
        // Choosing kilograms before typing makes the stored unit kg. The creado_por value asserted
        // below is configurar's default operator.
        regla.tocar("Kilogramos")
        regla.escribir("Cantidad", "5")
        regla.escribir("Precio de costo", "80")
        regla.tocar("Crear producto")
        regla.esperar("Ingreso de mercadería")
        val nuevo = negocio(id).collection("productos").whereEqualTo("codigo", "7790009000099").get().result.documents.single()
        assertEquals("Galletitas", nuevo.getString("nombre"))
        assertEquals("kg", nuevo.getString("unidad"))
        assertEquals(5.0, nuevo.getDouble("stock"))
        assertEquals(80.0, nuevo.getDouble("precio_costo"))
        assertEquals("Ana", nuevo.getString("creado_por"))
        val aviso = negocio(id).collection("notificaciones_sistema").get().result.documents.single().getString("mensaje")!!
        assertTrue(aviso, aviso.contains("Producto nuevo creado: Galletitas"))
        regla.escanear("7790009000099")
        regla.esperar("Producto encontrado")
        regla.esperar("Galletitas")
    }
}

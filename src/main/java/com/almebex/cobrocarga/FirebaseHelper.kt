/*
 * Reads and writes the products of one business in Firestore, always under negocios/{negocioId},
 * to support loading goods into stock. A scanned code is resolved to a product by buscarPorEan.
 * The stock is then raised by actualizarStock, which logs a movement and reports any price
 * changes. Unknown products are created by crearProducto, and agregarCodigoExtra attaches a
 * further code to an existing one. Stored maps become ProductoItem through docToProducto, with
 * defaults for missing fields. Every public call suspends on a Firestore task, so it must run
 * inside a coroutine.
 */
package com.almebex.cobrocarga

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

object FirebaseHelper {

    /**
     * One Firestore instance shared by every method.
     */
    private val db = FirebaseFirestore.getInstance()

    // ── Buscar producto por código ────────────────────────
    // Cascada: 1) document ID exacto con largo >13 (alfanumérico, sin "-")
    //          2) campo "codigo"  (match exacto)
    //          3) campo "codigos_extra" array-contains (código alternativo)
    suspend fun buscarPorEan(negocioId: String, ean: String): ProductoItem? {
        // Only codes longer than 13 characters, made of letters and digits alone, try the direct
        // document-ID read. A 13-digit EAN skips to the "codigo" query. A missing document or any
        // exception here falls through to the queries below.
        if (ean.length > 13 && !ean.contains("-") && ean.all { it.isLetterOrDigit() }) {
            try {
                val doc = db.collection("negocios").document(negocioId)
                    .collection("productos").document(ean).get().await()
                if (doc.exists()) {
                    val d = doc.data
                    // Built by hand, so codigos_extra and activo are not read here, unlike
                    // docToProducto.
                    return if (d == null) null else ProductoItem(doc.id,
                        d["nombre"] as? String ?: "",
                        d["unidad"] as? String ?: "unidad",
                        (d["precio"] as? Number)?.toDouble() ?: 0.0,
                        (d["precio_costo"] as? Number)?.toDouble() ?: 0.0,
                        (d["stock"] as? Number)?.toDouble() ?: 0.0,
                        d["codigo"] as? String ?: "",
                        fotoUrl = d["foto_url"] as? String ?: "")
                }
            } catch (e: Exception) {}
        }

        // Exceptions from this query and the next are not caught and reach the caller.
        val snap = db.collection("negocios").document(negocioId)
            .collection("productos")
            .whereEqualTo("codigo", ean)
            .get().await()
        // Only the first match is used when several products share a code. A match with null data
        // ends the search with null, without trying codigos_extra.
        if (!snap.isEmpty) return docToProducto(snap.documents[0].id, snap.documents[0].data ?: return null)

        val snap2 = db.collection("negocios").document(negocioId)
            .collection("productos")
            .whereArrayContains("codigos_extra", ean)
            .get().await()
        // Finds products whose alternative codes were added through agregarCodigoExtra.
        return if (!snap2.isEmpty) docToProducto(snap2.documents[0].id, snap2.documents[0].data ?: return null) else null
    }

    // ── Actualizar stock (FieldValue.increment + opcional nuevo precio costo y/o precio venta, solo dueño) ──
    suspend fun actualizarStock(
        negocioId: String,
        productoId: String,
        cantidad: Double,
        nuevoPrecioCosto: Double?,       // null = no tocar
        nuevoPrecioVenta: Double? = null, // null = no tocar
        esdueno: Boolean,
        operador: String = "Repositor",
        nroFactura: String = "",
        proveedorNombre: String = ""
    ): ResultadoCarga {
        val ref = db.collection("negocios").document(negocioId)
            .collection("productos").document(productoId)

        // The prices before the change are read first so they can be compared and written to the
        // movement record.
        val antes = ref.get().await()
        val costoAntes = antes.getDouble("precio_costo") ?: 0.0
        val ventaAntes = antes.getDouble("precio") ?: 0.0

        // The stock always changes by a server-side increment, so loads made at the same time add
        // up instead of overwriting each other. A negative cantidad lowers the stock.
        val updates = mutableMapOf<String, Any>(
            "stock" to FieldValue.increment(cantidad)
        )
        var cambiaCosto = false
        var cambiaVenta = false
        // A new cost applies only for the owner, when it is positive and differs from the stored
        // cost. For example, stored 100.0 and new 100.0 leave cambiaCosto false and the cost
        // untouched.
        if (esdueno && nuevoPrecioCosto != null && nuevoPrecioCosto > 0 && nuevoPrecioCosto != costoAntes) {
            updates["precio_costo"] = nuevoPrecioCosto
            cambiaCosto = true
        }
        // The cost that stands after this save: a new cost that is not applied is not recorded.
        val costoFinal = nuevoPrecioCosto.takeIf { cambiaCosto } ?: costoAntes
        // The sale price follows the same rule. The margin uses costoFinal: a cost of 60 and a
        // sale price of 100 store ganancia 40. When the final cost is 0, ganancia is left
        // unchanged.
        if (esdueno && nuevoPrecioVenta != null && nuevoPrecioVenta > 0 && nuevoPrecioVenta != ventaAntes) {
            updates["precio"] = nuevoPrecioVenta
            cambiaVenta = true
            // también actualizar el campo "ganancia" = precio - precio_costo
            if (costoFinal > 0) updates["ganancia"] = nuevoPrecioVenta - costoFinal
        }

        // Reports the stored price when no new sale price was applied.
        val ventaFinal = nuevoPrecioVenta.takeIf { cambiaVenta } ?: ventaAntes

        // If this write fails, the exception propagates and no movement is logged.
        ref.update(updates).await()

        // Movimiento para trazabilidad
        try {
            // A failure to log the movement is swallowed, so the result still reports success
            // without a movement record.
            db.collection("negocios").document(negocioId).collection("movimientos_stock").add(
                mapOf(
                    "producto_id" to productoId,
                    "producto_nombre" to (antes.getString("nombre") ?: ""),
                    "tipo" to "ingreso_mercaderia",
                    "cantidad" to cantidad,
                    "precio_costo_anterior" to costoAntes,
                    "precio_costo_nuevo" to costoFinal,
                    "precio_venta_anterior" to ventaAntes,
                    "precio_venta_nuevo" to ventaFinal,
                    "operador" to operador,
                    "nro_factura" to nroFactura,
                    "proveedor_nombre" to proveedorNombre,
                    "fecha" to FieldValue.serverTimestamp()
                )
            ).await()
        } catch (e: Exception) {}

        // exito is always true when this point is reached; failures show up only as thrown
        // exceptions.
        return ResultadoCarga(
            exito = true,
            huboCambioPrecio = cambiaCosto,
            precioCostoAnterior = costoAntes,
            precioCostoNuevo = costoFinal,
            huboCambioPrecioVenta = cambiaVenta,
            precioVentaAnterior = ventaAntes,
            precioVentaNuevo = ventaFinal
        )
    }

    // ── Agregar EAN como código extra a un producto existente ────────────────
    suspend fun agregarCodigoExtra(negocioId: String, productoId: String, ean: String) {
        // arrayUnion adds the code only if it is absent, so repeated scans keep one copy. The
        // update fails if the product document does not exist.
        db.collection("negocios").document(negocioId)
            .collection("productos").document(productoId)
            .update("codigos_extra", FieldValue.arrayUnion(ean))
            .await()
    }

    // ── Crear producto nuevo ──────────────────────────────
    // precioCosto solo se guarda si esdueno == true; en otro caso queda en 0.0
    suspend fun crearProducto(
        negocioId: String,
        nombre: String,
        unidad: String,
        cantidad: Double,
        ean: String,
        precioCosto: Double,
        esdueno: Boolean,
        operador: String = "Repositor"
    ): String {
        val costoGuardado = if (esdueno) precioCosto else 0.0
        // New products start with precio and ganancia at 0.0. "codigo" holds the scanned code that
        // step 2 of buscarPorEan looks up.
        val data = mutableMapOf<String, Any>(
            "nombre" to nombre,
            "unidad" to unidad,
            "stock" to cantidad,
            "codigo" to ean,
            "codigos_extra" to emptyList<String>(),
            "precio" to 0.0,
            "precio_costo" to costoGuardado,
            "ganancia" to 0.0,
            "puntos_por_unidad" to 0.0,
            "activo" to true,
            "creado_en" to FieldValue.serverTimestamp(),
            "creado_por" to operador
        )
        // add() lets Firestore generate the document ID, which is returned.
        val docRef = db.collection("negocios").document(negocioId)
            .collection("productos").add(data).await()
        return docRef.id
    }

    // ── Obtener todos los productos activos ──
    suspend fun obtenerProductos(negocioId: String): List<ProductoItem> {
        val snap = db.collection("negocios").document(negocioId)
            .collection("productos")
            .whereEqualTo("activo", true)
            .get().await()
        // Documents with null data are dropped instead of failing the whole list.
        return snap.documents.mapNotNull { docToProducto(it.id, it.data ?: return@mapNotNull null) }
    }

    // ── Notificación al dueño (se agrega a notificaciones_sistema del negocio) ───
    suspend fun notificarDuenoPorChat(negocioId: String, mensaje: String) {
        // Failures are only logged; the caller cannot tell that the notification was lost.
        try {
            db.collection("negocios").document(negocioId)
                .collection("notificaciones_sistema")
                .add(mapOf(
                    "mensaje" to mensaje,
                    "leida" to false,
                    "tipo" to "carga_mercaderia",
                    "fecha" to FieldValue.serverTimestamp()
                )).await()
        } catch (e: Exception) { Log.w("FirebaseHelper", "Notificación no enviada: ${e.message}") }
    }

    // ── Obtener nombre del negocio ───────────────────────
    suspend fun obtenerNombreNegocio(negocioId: String): String {
        val doc = db.collection("negocios").document(negocioId).get().await()
        // Falls back to a fixed name when the field is missing or the document does not exist.
        return doc.getString("nombre") ?: "Mi negocio"
    }

    // ── Obtener PIN del dueño ────────────────────────────
    suspend fun obtenerPinDueno(negocioId: String): String {
        val doc = db.collection("negocios").document(negocioId).get().await()
        // Returns the stored field, or a fixed fallback when it is missing.
        return doc.getString("pin_dueno") ?: "0000"
    }

    /**
     * Every field tolerates absence or a wrong type: numbers of any Number type become Double,
     * non-string entries in codigos_extra are dropped, and activo defaults to true.
     */
    private fun docToProducto(id: String, data: Map<String, Any?>) = ProductoItem(
        id = id,
        nombre = data["nombre"] as? String ?: "",
        unidad = data["unidad"] as? String ?: "unidad",
        precio = (data["precio"] as? Number)?.toDouble() ?: 0.0,
        precioCosto = (data["precio_costo"] as? Number)?.toDouble() ?: 0.0,
        stock = (data["stock"] as? Number)?.toDouble() ?: 0.0,
        codigo = data["codigo"] as? String ?: "",
        codigosExtra = (data["codigos_extra"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        fotoUrl = data["foto_url"] as? String ?: "",
        activo = data["activo"] as? Boolean ?: true
    )
}

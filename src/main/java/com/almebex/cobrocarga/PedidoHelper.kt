/*
 * Reads, advances and closes supplier orders stored under negocios/{negocioId}/pedidos_proveedor
 * in Firestore. An order moves from pendiente to recibiendo through iniciarRecepcion, gathers
 * per-item counts in its items_recibidos subcollection through registrarItemRecibido, and becomes
 * cerrado in finalizarRecepcion, which grades each line with evaluarRecepcion. Received quantities
 * travel keyed by product name: obtenerItemsRecibidos builds that map and finalizarRecepcion looks
 * each ItemPedido up in it by nombre. Every Firestore call suspends until its task completes and
 * rethrows the task's failure.
 */
package com.almebex.cobrocarga

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions

import kotlinx.coroutines.tasks.await

object PedidoHelper {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    suspend fun obtenerPedidosActivos(negocioId: String): List<PedidoActivo> {
        // Orders already in recibiendo still count as active, so a reception in progress stays
        // visible.
        val snap = db.collection("negocios").document(negocioId)
            .collection("pedidos_proveedor")
            .whereIn("estado", listOf("pendiente", "recibiendo"))
            .orderBy("creado_en", Query.Direction.DESCENDING)
            .get().await()
        // Only the newest order per provider is kept (query is sorted descending)
        val porProveedor = mutableMapOf<String, PedidoActivo>()
        for (doc in snap.documents) {
            // Documents without data or without a proveedor_id are skipped rather than failing the
            // whole list.
            val data = doc.data ?: continue
            val proveedorId = data["proveedor_id"] as? String ?: continue
            if (porProveedor.containsKey(proveedorId)) continue
            val items = ((data["items"] as? List<*>) ?: emptyList<Any?>()).map { raw ->
                val m = raw as Map<*, *>
                ItemPedido(
                    nombre = m["nombre"] as? String ?: "",
                    cantidad = (m["cantidad"] as? Number)?.toDouble() ?: 0.0,
                    unidad = m["unidad"] as? String ?: "unidad",
                    codigo = m["codigo"] as? String ?: ""
                )
            }
            porProveedor[proveedorId] = PedidoActivo(
                id = doc.id,
                proveedorNombre = data["proveedor_nombre"] as? String ?: "Proveedor",
                proveedorId = proveedorId,
                items = items,
                fechaCreado = (data["creado_en"] as? Timestamp)?.seconds ?: 0L,
                estado = data["estado"] as? String ?: "pendiente"
            )
        }
        return porProveedor.values.toList().sortedByDescending { it.fechaCreado }
    }

    suspend fun iniciarRecepcion(negocioId: String, pedidoId: String) {
        // Firestore update fails if the order document does not exist, so this never creates an
        // order.
        db.collection("negocios").document(negocioId)
            .collection("pedidos_proveedor").document(pedidoId)
            .update(
                mapOf(
                    "estado" to "recibiendo",
                    "recepcion_iniciada_en" to FieldValue.serverTimestamp()
                )
            ).await()
    }

    suspend fun registrarItemRecibido(
        negocioId: String,
        pedidoId: String,
        item: ItemRecepcion,
        operador: String
    ) {
        db.collection("negocios").document(negocioId)
            .collection("pedidos_proveedor").document(pedidoId)
            .collection("items_recibidos")
            .document(item.productoId.ifEmpty { item.nombreProducto })
            .set(
                mapOf(
                    "nombre_producto" to item.nombreProducto,
                    "cantidad_pedida" to item.cantidadPedida,
                    "cantidad_recibida" to item.cantidadRecibida,
                    "unidad" to item.unidad,
                    "producto_id" to item.productoId,
                    "operador" to operador,
                    "fecha" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()
    }

    suspend fun obtenerItemsRecibidos(negocioId: String, pedidoId: String): Map<String, Double> {
        val snap = db.collection("negocios").document(negocioId)
            .collection("pedidos_proveedor").document(pedidoId)
            .collection("items_recibidos").get().await()
        // Keys are product names (the document id only when the name is missing); if two documents
        // share a name, the later one in the snapshot wins.
        return snap.documents.associate { doc ->
            (doc.getString("nombre_producto") ?: doc.id) to
                (doc.getDouble("cantidad_recibida") ?: 0.0)
        }
    }

    /**
     * Plain string equality against the owner's stored PIN.
     */
    suspend fun validarPin(negocioId: String, pin: String): Boolean =
        FirebaseHelper.obtenerPinDueno(negocioId) == pin

    fun buscarItemEnPedido(pedido: PedidoActivo, producto: ProductoItem): ItemPedido? {
        // Matches on case-insensitive name, or on the order line's code equalling the product's
        // main code or one of its extra codes; an empty line code never matches by code.
        return pedido.items.find { item ->
            item.nombre.equals(producto.nombre, true) ||
            (item.codigo.isNotEmpty() &&
                (item.codigo == producto.codigo || producto.codigosExtra.contains(item.codigo)))
        }
    }

    suspend fun finalizarRecepcion(
        negocioId: String,
        pedidoId: String,
        operador: String,
        itemsRecibidos: Map<String, Double>,
        pedido: PedidoActivo
    ) {
        // A line with no entry in itemsRecibidos counts as 0 received, so an unscanned line with a
        // positive quantity ends up FALTA.
        val diferencias = pedido.items.map { item ->
            mapOf(
                "nombre" to item.nombre,
                "cantidad_pedida" to item.cantidad,
                "cantidad_recibida" to (itemsRecibidos[item.nombre] ?: 0.0),
                "unidad" to item.unidad,
                "estado" to evaluarRecepcion(item.cantidad, itemsRecibidos[item.nombre] ?: 0.0).name
            )
        }
        db.collection("negocios").document(negocioId)
            .collection("pedidos_proveedor").document(pedidoId)
            .update(
                mapOf(
                    "estado" to "cerrado",
                    "recepcion_finalizada_en" to FieldValue.serverTimestamp(),
                    "operador_recepcion" to operador,
                    "resumen_diferencias" to diferencias
                )
            ).await()
        // NO_PEDIDO lines are also kept here and shown with the up arrow, since only FALTA gets
        // the down arrow.
        val conDiferencias = diferencias.filter { it["estado"] != "OK" }
        if (conDiferencias.isNotEmpty()) {
            val lineas = conDiferencias.joinToString("\n") { d ->
                val e = if (d["estado"] == "FALTA") "⬇️" else "⬆️"
                "$e ${d["nombre"]}: pedido ${d["cantidad_pedida"]} · recibido ${d["cantidad_recibida"]} ${d["unidad"]}"
            }
            // Sent only after the order is closed, and only when at least one line differs.
            FirebaseHelper.notificarDuenoPorChat(negocioId, "📦 Recepción finalizada — ${pedido.proveedorNombre}\nDiferencias encontradas:\n$lineas\nOperador: $operador")
        }
    }
}

/**
 * Within 5% of the ordered quantity is OK. For pedida 10, recibida 9.6 gives |−0.4|/10 = 0.04, so
 * OK; recibida 9.5 gives exactly 0.05, which is not below 0.05, so FALTA; recibida 10.6 gives
 * SOBRA.
 */
fun evaluarRecepcion(pedida: Double, recibida: Double): EstadoRecepcion {
    if (pedida <= 0) return EstadoRecepcion.NO_PEDIDO
    val diff = recibida - pedida
    val pct = if (pedida > 0) Math.abs(diff) / pedida else 0.0  // tolerancia 5%
    return when {
        pct < 0.05 -> EstadoRecepcion.OK
        diff < 0   -> EstadoRecepcion.FALTA
        else       -> EstadoRecepcion.SOBRA
    }
}

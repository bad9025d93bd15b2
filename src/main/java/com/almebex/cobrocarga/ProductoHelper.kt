/*
 * Adjusts product stock in Firestore under negocios/{id}/productos, through one Firestore instance
 * shared by the whole object.
 */
package com.almebex.cobrocarga

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

object ProductoHelper {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    // Suma la cantidad recibida al stock del producto con ese nombre; sin un producto con ese
    // nombre no hay stock que sumar.
    suspend fun actualizarStock(negocioId: String, nombre: String, cantidad: Double) {
        val productos = db.collection("negocios").document(negocioId).collection("productos")
        // Matching is on the exact name, and only the first product found is updated.
        val doc = productos.whereEqualTo("nombre", nombre).get().await().documents.firstOrNull() ?: return
        // FieldValue.increment adds on the server, so two receptions at once both count instead of
        // one overwriting the other; a negative quantity subtracts.
        productos.document(doc.id).update("stock", FieldValue.increment(cantidad)).await()
    }
}

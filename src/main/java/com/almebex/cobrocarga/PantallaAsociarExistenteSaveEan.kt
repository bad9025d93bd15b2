/*
 * Suspend action that stores a scanned EAN as an extra code on an existing product, notifies the
 * owner by chat, then shows a success message.
 */
package com.almebex.cobrocarga

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PantallaAsociarExistenteSaveEan(
    private val negocioId: String,
    private val prod: ProductoItem,
    private val ean: String,
    private val operador: String,
    private val onExito: () -> Unit,
    private val exitoDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val guardandoDelegate: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            FirebaseHelper.agregarCodigoExtra(negocioId, prod.id, ean)
            FirebaseHelper.notificarDuenoPorChat(
                negocioId,
                "\ud83d\udd17 Nuevo EAN asociado: $ean \u2192 ${prod.nombre}\n" +
                "Operador: $operador"
            )
            exitoDelegate.value = "\u2705 EAN $ean asociado a ${prod.nombre}"
            // The 1.5-second pause keeps the success message visible before onExito runs.
            delay(1500)
            onExito()
        } catch (e: Exception) {
            // An exception from either call lands here, so onExito is skipped.
            errorDelegate.value = "Error: ${e.message}"
        }
        // This runs after both success and failure, so the saving flag is always cleared.
        guardandoDelegate.value = false
    }
}

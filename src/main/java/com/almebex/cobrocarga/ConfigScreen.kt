/*
 * Links this device to a business by scanning a setup QR code, checking the business in Firestore
 * and saving the result in the app's DataStore. Tapping the button opens the scanner, and its
 * result callback checks the text, splits out the business id and name, then starts a coroutine
 * that reads the Firestore document "negocios/{id}". The screen's two state values, cargando and
 * error, decide what is drawn: a spinner replaces the button while a check runs, and an error card
 * appears whenever error holds text. onConfigurado is called only when the document exists and the
 * preferences write completes.
 */
package com.almebex.cobrocarga

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import com.google.firebase.firestore.FirebaseFirestore
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The callback receives the id taken from the QR and the name finally stored, which is Firestore's
 * "nombre" field when present.
 */
@Composable
fun ConfigScreen(onConfigurado: (negocioId: String, negocioNombre: String) -> Unit) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // True from the moment a scan passes the format checks until the Firestore check ends, whether
    // it succeeds or fails. While true, the scan button is not drawn, so a second scan cannot
    // start.
    var cargando by remember { mutableStateOf(false) }
    // An empty string means there is no error to show. Any other text is shown in the red card.
    var error    by remember { mutableStateOf("") }

    // Launcher de escaneo QR
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult

        // Validar formato: cobrocarga://config/{negocioId}/{nombre}
        if (!raw.startsWith("cobrocarga://config/")) {
            // Only the prefix is checked here. The text after it is parsed below.
            error = "QR inválido. Escaneá el QR de configuración de Cobro Carga."
            return@rememberLauncherForActivityResult
        }

        val parte = raw.removePrefix("cobrocarga://config/")
        // With limit 2, only the first slash splits. For example, "abc123/Kiosco Sur/2" gives
        // ["abc123", "Kiosco Sur/2"], so the name keeps any later slashes.
        val partes = parte.split("/", limit = 2)
        if (partes.isEmpty() || partes[0].isBlank()) {
            error = "QR incompleto. Pedile al dueño que regenere el QR desde el software."
            return@rememberLauncherForActivityResult
        }

        val negocioId     = partes[0]
        // The "Negocio" fallback is used only when Firestore has no "nombre" field.
        val negocioNombre = if (partes.size > 1) partes[1] else "Negocio"

        // This runs before the coroutine starts, so the spinner appears and any old error is
        // cleared at once.
        cargando = true
        error    = ""

        // The scope is tied to this composition, so the check is cancelled if the screen leaves
        // the UI.
        scope.launch {
            try {
                // Verificar que el negocio existe en Firestore
                val snap = FirebaseFirestore.getInstance()
                    .collection("negocios")
                    .document(negocioId)
                    .get().await()

                // A missing document stops setup without saving anything and brings the button
                // back.
                if (!snap.exists()) {
                    error = "No se encontró el negocio. Verificá que el QR sea correcto."
                    cargando = false
                    return@launch
                }

                // Usar el nombre real del negocio desde Firestore si está disponible
                val nombreReal = snap.getString("nombre") ?: negocioNombre

                // Guardar configuración
                context.dataStore.edit { prefs ->
                    prefs[KEY_NEGOCIO_ID]     = negocioId
                    // The stored name may differ from the QR's name, because Firestore's value
                    // wins.
                    prefs[KEY_NEGOCIO_NOMBRE] = nombreReal
                    // Every device set up this way gets the same fixed operator value.
                    prefs[KEY_OPERADOR]       = "Repositor"   // operador genérico
                }

                // This runs only after the DataStore edit has finished, so the caller finds the
                // preferences already saved.
                cargando = false
                onConfigurado(negocioId, nombreReal)

            } catch (e: Exception) {
                // Any failure in the Firestore read or the preferences write lands here. It resets
                // cargando so the user can scan again.
                error    = "Error al verificar el negocio: ${e.message}"
                cargando = false
            }
        }
    }

    Box(
        modifier        = Modifier.fillMaxSize().background(azulOscuro),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier            = Modifier.fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("📦", fontSize = 64.sp)

            Column(
                horizontalAlignment  = Alignment.CenterHorizontally,
                verticalArrangement  = Arrangement.spacedBy(8.dp)
            ) {
                Text("Cobro Carga", color = dorado, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text("Escáner de mercadería", color = azulClaro, fontSize = 16.sp)
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors   = CardDefaults.cardColors(containerColor = azulMedio),
                shape    = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Para conectar esta app, escaneá el QR que aparece en el software de escritorio de Cobro Carga.",
                        color     = grisTexto,
                        fontSize  = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Mensaje de error
            if (error.isNotEmpty()) {
                // Shown only when error is non-empty. A new tap on the button clears it.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors   = CardDefaults.cardColors(containerColor = Color(0xFF3B1111)),
                    shape    = RoundedCornerShape(12.dp)
                ) {
                    Text(error, modifier = Modifier.padding(14.dp), color = rojo, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }

            // The spinner and the button are never shown together, so no scan can start while a
            // check is running.
            if (cargando) {
                CircularProgressIndicator(
                    modifier    = Modifier.size(48.dp),
                    color       = dorado,
                )
                Text("Verificando negocio...", color = grisTexto, fontSize = 14.sp)
            } else {
                Button(
                    onClick  = {
                        error = ""
                        val options = ScanOptions()
                        options.setPrompt("Escaneá el QR de Cobro Carga")
                        options.setBeepEnabled(true)
                        options.setOrientationLocked(false)
                        scanLauncher.launch(options)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors   = ButtonDefaults.buttonColors(containerColor = dorado),
                    shape    = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp)
                ) {
                    Text("📷  Escanear QR", color = azulOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

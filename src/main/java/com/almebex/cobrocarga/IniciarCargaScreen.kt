/*
 * Collects an invoice or remito number and a supplier, then starts a load session with them. When
 * the screen is first composed, and again when negocioId changes, it reads the business's
 * proveedores subcollection from Firestore once. It maps each document to a ProveedorBasico and
 * sorts the list by name, showing a spinner while the read runs. The inputs live in remembered
 * state, so they survive recomposition but not leaving the composition. A single error string is
 * shared by the load failure and by the button's checks, and typing or picking a supplier clears
 * it. Only when both inputs pass does the button hand a SesionCarga to onIniciar.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// ════════════════════════════════════════════════════════════
// INICIAR CARGA SCREEN
// ════════════════════════════════════════════════════════════
@Composable
fun IniciarCargaScreen(
    negocioId : String,
    operador  : String,
    onIniciar : (SesionCarga) -> Unit
) {

    // Raw text exactly as typed; it is trimmed only when the session is created.
    var nroFactura         by remember { mutableStateOf("") }
    // Stays empty until the Firestore read succeeds, so a failed read looks the same as a business
    // with no suppliers.
    var proveedores        by remember { mutableStateOf<List<ProveedorBasico>>(emptyList()) }
    var proveedorSeleccionado by remember { mutableStateOf<ProveedorBasico?>(null) }
    // Starts true so the spinner shows before the first read finishes; it drops to false whether
    // the read succeeded or threw.
    var cargandoProvs      by remember { mutableStateOf(true) }
    // An empty string means no error card is drawn. Load failures and validation messages share
    // this one slot, so the next edit or selection also hides a load failure message.
    var error              by remember { mutableStateOf("") }
    // Controls whether the supplier list is open below the selector box.
    var expandirProveedores by remember { mutableStateOf(false) }

    // Cargar proveedores del negocio
    LaunchedEffect(negocioId) {
        // The list is reloaded whenever negocioId changes. Any failure in the read is caught here,
        // so proveedores stays empty and the error card tells that the read failed.
        try {
            // get() is a one-time read, not a listener, so suppliers added afterwards appear only
            // after negocioId changes or the screen is composed again.
            val snap = FirebaseFirestore.getInstance()
                .collection("negocios").document(negocioId)
                .collection("proveedores").get().await()
            // A missing nombre becomes "Sin nombre" and a missing rubro becomes an empty string,
            // which later hides the rubro line. sortedBy compares strings by character code, so
            // "Zeta" sorts before "alfa".
            proveedores = snap.documents.map { doc ->
                ProveedorBasico(
                    id     = doc.id,
                    nombre = doc.getString("nombre") ?: "Sin nombre",
                    rubro  = doc.getString("rubro")  ?: ""
                )
            }.sortedBy { it.nombre }
        } catch (e: Exception) { error = "No se pudieron cargar los proveedores: ${e.message}" }
        // This runs after the try/catch, so the loading state ends on both success and failure.
        cargandoProvs = false
    }

    Box(modifier = Modifier.fillMaxSize().background(AzulOscuro)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Header
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The header shows the operator passed in, and that same operator is copied into
                // the session.
                Text("Nueva carga", color = Dorado, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("👤 $operador", color = GrisTexto, fontSize = 14.sp)
            }

            // Número de factura
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AzulMedio)
            ) {
                // This hint tells the user the number is stored on every item, because the trimmed
                // value goes into SesionCarga.
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Número de factura / remito", color = Blanco, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value         = nroFactura,
                        onValueChange = { nroFactura = it; error = "" },
                        modifier      = Modifier.fillMaxWidth(),
                        label         = { Text("Nro. de factura", color = GrisTexto) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType   = KeyboardType.Text
                        ),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor     = Blanco,
                            unfocusedTextColor   = Blanco,
                            focusedBorderColor   = Dorado,
                            unfocusedBorderColor = GrisTexto
                        )
                    )
                    Text("Este número queda registrado en cada ítem cargado", color = GrisTexto, fontSize = 12.sp)
                }
            }

            // Selección de proveedor
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AzulMedio)
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Proveedor", color = Blanco, fontSize = 14.sp, fontWeight = FontWeight.Bold)

                    // Only one of three states shows: the spinner while loading, a notice when the
                    // list is empty (also after a failed read, next to the error card), or the
                    // selector.
                    if (cargandoProvs) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Dorado)
                    } else if (proveedores.isEmpty()) {
                        Text("No hay proveedores cargados en el sistema.", color = GrisTexto, fontSize = 13.sp)
                    } else {
                        // Selector de proveedor con expansión
                        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .border(1.5.dp, if (proveedorSeleccionado != null) AzulClaro else GrisTexto, RoundedCornerShape(10.dp))
                            .clickable { expandirProveedores = !expandirProveedores }
                            .padding(14.dp)
                        ) {
                            // The box shows the chosen supplier's name or a placeholder, plus an
                            // arrow that mirrors expandirProveedores. Tapping anywhere in the box
                            // opens or closes the list.
                            Row(modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    proveedorSeleccionado?.nombre ?: "Seleccioná un proveedor...",
                                    color = if (proveedorSeleccionado != null) Blanco else GrisTexto,
                                    fontSize = 14.sp
                                )
                                Text(if (expandirProveedores) "▲" else "▼", color = AzulClaro, fontSize = 12.sp)
                            }
                        }

                        // The list is built with forEach inside a Column, not a lazy list, so
                        // every supplier row is composed at once.
                        if (expandirProveedores) {
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(containerColor = AzulOscuro)
                            ) {
                                Column {
                                    proveedores.forEach { prov ->
                                        val sel = proveedorSeleccionado?.id == prov.id
                                        // A row counts as selected when its id matches the
                                        // selected supplier's id, not by object identity. A
                                        // reloaded list therefore still marks the same supplier.
                                        Row(modifier = Modifier.fillMaxWidth()
                                            .background(if (sel) AzulClaro.copy(0.15f) else Color.Transparent)
                                            .clickable {
                                                // Picking a supplier closes the list and clears any
                                                // pending message, such as "Seleccioná un
                                                // proveedor".
                                                proveedorSeleccionado = prov
                                                expandirProveedores = false
                                                error = ""
                                            }
                                            .padding(14.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(prov.nombre, color = Blanco, fontSize = 14.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                                                // The second line is left out when rubro is empty,
                                                // including when the field was missing.
                                                if (prov.rubro.isNotEmpty()) Text(prov.rubro, color = GrisTexto, fontSize = 11.sp)
                                            }
                                            if (sel) Text("✓", color = Verde, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                        }
                                        // A divider is drawn after every row, including the last
                                        // one.
                                        HorizontalDivider(color = Color(0xFF1E3A5A), thickness = 0.5.dp)
                                    }
                                }
                            }
                        }

                        // Card del proveedor seleccionado
                        proveedorSeleccionado?.let { prov ->
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF064E3B))
                            ) {
                                Row(modifier = Modifier.padding(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("🏪", fontSize = 20.sp)
                                    Column {
                                        Text(prov.nombre, color = Blanco, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        // take(12) keeps at most the first 12 characters and "..."
                                        // is always added. A 20-character id shows its first 12
                                        // characters plus "...", and an 8-character id shows all 8
                                        // plus "...".
                                        Text("ID: ${prov.id.take(12)}...", color = GrisTexto, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Error
            if (error.isNotEmpty()) {
                // The card shows whichever message was written to error last, whether from the
                // load or from the button.
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEEEE))
                ) {
                    Text(error, modifier = Modifier.padding(14.dp), color = Rojo, fontSize = 14.sp)
                }
            }

            // The weighted spacer takes the leftover height and pushes the button to the bottom.
            // The button checks the number first with isBlank, so "   " is rejected, then checks
            // the supplier. With both missing, only the number message appears. When both pass, "
            // A-12 " is sent as "A-12" along with the selected supplier and the operator.
            Spacer(Modifier.weight(1f))

            // Botón iniciar
            Button(
                onClick = {
                    if (nroFactura.isBlank()) { error = "Ingresá el número de factura o remito"; return@Button }
                    if (proveedorSeleccionado == null) { error = "Seleccioná un proveedor"; return@Button }
                    onIniciar(SesionCarga(nroFactura.trim(), proveedorSeleccionado!!, operador))
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape    = RoundedCornerShape(14.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = Dorado
                )
            ) {
                // The label is drawn in AzulOscuro so it contrasts with the Dorado button color.
                Text("Empezar a cargar →", fontWeight = FontWeight.Bold, fontSize = 16.sp,
                    color = AzulOscuro
                )
            }
        }
    }
}

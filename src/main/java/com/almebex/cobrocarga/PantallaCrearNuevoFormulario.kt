/*
 * Draws the form for creating a product from an EAN that matched nothing: name, unit chips,
 * quantity, an owner-only cost price, and read-only EAN and operator lines. It holds no state of
 * its own; every field reads from and writes to a MutableState passed in. So the caller keeps the
 * values across recompositions and does all parsing when the product is saved. Each keystroke
 * updates its state and recomposes this form, which is how picking a unit changes the quantity
 * keyboard at once. esDueno only chooses between the cost field and a notice.
 */
package com.almebex.cobrocarga

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Caller owns all state. Each edit is written straight into its MutableState as raw text with no
 * parsing or validation, so an empty, malformed or negative quantity or price reaches the caller
 * unchanged.
 */
@Composable
fun ColumnScope.PantallaCrearNuevoFormulario(
    esDueno: Boolean,
    ean: String,
    operador: String,
    nombre: MutableState<String>,
    unidades: List<String>,
    unidad: MutableState<String>,
    cantidad: MutableState<String>,
    precioCosto: MutableState<String>
) {


        // Callable only inside a ColumnScope, this lays its fields out in a padded Column of its
        // own, top to bottom in the order a clerk fills them. The chip for "unidad" is labelled
        // "Cantidad", the same text as the quantity field's label, so finding the field by text
        // alone matches two nodes; the test helpers add a set-text filter for this. For example,
        // with unidades of unidad, kg and litro and unidad.value of kg, the Kilogramos chip is
        // selected and the quantity keyboard is decimal.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // Nombre
            OutlinedTextField(
                value = nombre.value,
                onValueChange = { nombre.value = it },
                label = { Text("Nombre del producto") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences
                ),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Blanco,
                    unfocusedTextColor = Blanco,
                    focusedBorderColor = AzulClaro,
                    unfocusedBorderColor = GrisTexto
                )
            )

            // Unidad de medida
            Text(
                text = "Unidad de medida",
                color = GrisTexto,
                fontSize = 13.sp
            )
            // This Row neither scrolls nor wraps, so every chip has to fit the available width.
            // Labels stay on one line and may draw past the chip edge instead of being cut.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The selected chip is the one whose value exactly equals unidad.value. A value
                // not in the list selects no chip. Duplicate entries would show as selected
                // together. Only "unidad", "kg" and "litro" get translated labels; any other value
                // is shown as is. Changing the unit also swaps the Cantidad keyboard between
                // decimal and whole numbers, but the text already typed is kept: "1.5" stays when
                // switching from kg to unidad.
                unidades.forEach { u ->
                    FilterChip(
                        selected = unidad.value == u,
                        onClick = { unidad.value = u },
                        label = {
                            Text(
                                text = when (u) {
                                    "unidad" -> "Cantidad"
                                    "kg" -> "Kilogramos"
                                    "litro" -> "Litros"
                                    else -> u
                                },
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Visible,
                                fontSize = 10.sp
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = AzulOscuro,
                            labelColor = GrisTexto,
                            selectedContainerColor = AzulMedio,
                            selectedLabelColor = Blanco
                        )
                    )
                }
            }
            // Cantidad
            OutlinedTextField(
                value = cantidad.value,
                onValueChange = { cantidad.value = it },
                label = { Text("Cantidad") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    // Si la unidad es kg o litro → decimal, sino → número entero
                    keyboardType = if (unidad.value == "kg" || unidad.value == "litro")
                        KeyboardType.Decimal
                    else
                        KeyboardType.Number
                ),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Blanco,
                    unfocusedTextColor = Blanco,
                    focusedBorderColor = AzulClaro,
                    unfocusedBorderColor = GrisTexto
                )
            )

            // Precio costo — solo dueños
            if (esDueno) {
                // Shown only when esDueno is true. When it is false the field is not rendered, but
                // precioCosto keeps whatever value the caller holds; nothing here clears it. The
                // label marks the price as optional, so an empty string is an expected value.
                OutlinedTextField(
                    value = precioCosto.value,
                    onValueChange = { precioCosto.value = it },
                    label = { Text("Precio de costo (opcional)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Blanco,
                        unfocusedTextColor = Blanco,
                        focusedBorderColor = Dorado,
                        unfocusedBorderColor = GrisTexto
                    )
                )
                // This hint sits right under the cost field and appears only in owner mode,
                // together with that field. Its colour is a literal rather than one of the theme
                // values used elsewhere in the form, so a change to the theme leaves it as it is.
                Text(
                    text = "👑 Modo dueño — podés ingresar el precio de costo",
                    color = Color(0xFFD97706),
                    fontSize = 12.sp
                )
            } else {
                // Aviso para operadores sin permiso de precio de costo
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = AzulOscuro
                    )
                ) {
                    // Operators see this notice in place of the cost field, so there is no way to
                    // edit precioCosto from this screen.
                    Text(
                        text = "El precio de costo solo lo puede ingresar el dueño",
                        modifier = Modifier.padding(12.dp),
                        color = GrisTexto,
                        fontSize = 12.sp
                    )
                }
            }

            // EAN — solo lectura
            Text(
                text = "EAN: $ean",
                color = GrisTexto,
                fontSize = 12.sp
            )

            // Operador
            Text(
                text = "👤 Operador: $operador",
                color = GrisTexto,
                fontSize = 12.sp
            )

        }

}

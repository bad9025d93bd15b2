package com.almebex.cobrocarga

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

class BusquedaManualCardContent(
    private val prod: Map<String, Any>,
    private val nombre: String,
    private val codigo: String,
    private val stock: Number,
    private val unidad: String,
    private val precio: Number,
    private val sector: String
) {
    @Composable
    fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Foto
        val fotoUrl = prod["foto_url"] as? String ?: ""
        // A missing, non-String or empty foto_url falls back to the placeholder box.
        if (fotoUrl.isNotEmpty()) {
            // This uses the same size and background as the placeholder, so rows line up with or
            // without a photo.
            AsyncImage(
                model = fotoUrl,
                contentDescription = nombre,
                modifier = Modifier
                    .size(52.dp)
                    .background(AzulOscuro, RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .background(AzulOscuro, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text("📦", fontSize = 24.sp)
            }
        }

        // weight(1f) gives this column all width left after the 52 dp image and the arrow, which
        // keeps the arrow at the right edge.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(nombre, color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first "$" is a literal currency sign. precio prints through its own toString
                // with no rounding, so 2.5 shows as "$2.5".
                Text("$${precio} / ${unidad}", color = Dorado, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (sector.isNotEmpty()) {
                    Text("· ${sector}", color = GrisTexto, fontSize = 12.sp)
                }
            }
            if (codigo.isNotEmpty()) {
                Text("Cód: ${codigo}", color = GrisTexto, fontSize = 11.sp)
            }
            Text(
                "Stock: ${stock} ${unidad}",
                color = if (stock.toDouble() > 0) Verde else Rojo,
                fontSize = 11.sp
            )
        }
        Text("→", color = AzulClaro, fontSize = 20.sp)
    }
}
}

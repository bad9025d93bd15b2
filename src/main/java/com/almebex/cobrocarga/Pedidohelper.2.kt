package com.almebex.cobrocarga

fun evaluarRecepcion(pedida: Double, recibida: Double): EstadoRecepcion {
    if (pedida <= 0) return EstadoRecepcion.NO_PEDIDO
    val diff = recibida - pedida
    val pct = if (pedida > 0) Math.abs(diff) / pedida else 0.0  // tolerancia 5%
    return when {
        // pedida 100, recibida 96 gives pct 0.04, OK; recibida 95 is exactly 5%, FALTA.
        pct < 0.05 -> EstadoRecepcion.OK
        diff < 0   -> EstadoRecepcion.FALTA
        else       -> EstadoRecepcion.SOBRA
    }
}

/*
 * Pins the tolerance of evaluarRecepcion. Against 100 ordered, 96 and 104 are OK, while 95 and 105
 * already count as FALTA and SOBRA. 3 received against 0 ordered is NO_PEDIDO.
 */
package com.almebex.cobrocarga

import org.junit.Assert.assertEquals
import org.junit.Test

class EvaluarRecepcionTest {
    @Test
    fun toleraMenosDelCincoPorCientoEnAmbosSentidos() {
        assertEquals(EstadoRecepcion.OK, evaluarRecepcion(100.0, 96.0))
        assertEquals(EstadoRecepcion.OK, evaluarRecepcion(100.0, 104.0))
        assertEquals(EstadoRecepcion.FALTA, evaluarRecepcion(100.0, 95.0))
        assertEquals(EstadoRecepcion.SOBRA, evaluarRecepcion(100.0, 105.0))
        assertEquals(EstadoRecepcion.NO_PEDIDO, evaluarRecepcion(0.0, 3.0))
    }
}

package com.almebex.cobrocarga

/**
 * Comparador de productos por nombre (orden alfabético).
 */
class ByNombreComparator : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // Missing or non-String names count as empty and sort first.
        val na = a["nombre"] as? String ?: ""
        val nb = b["nombre"] as? String ?: ""
        return na.compareTo(nb)
    }
}

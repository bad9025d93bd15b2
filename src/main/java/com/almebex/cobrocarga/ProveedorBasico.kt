/*
 * Value type of three strings, all defaulting to empty, so it can be built with no arguments.
 */
package com.almebex.cobrocarga

data class ProveedorBasico(val id: String = "", val nombre: String = "", val rubro: String = "")

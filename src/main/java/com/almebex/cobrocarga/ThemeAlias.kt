/*
 * Top-level vals holding the same colour values as the capitalised theme constants, so either
 * spelling draws the same colour.
 */
package com.almebex.cobrocarga

// Lower-case names of the Theme.kt colours, used by most screens (a file of their own, so their
// getters don't clash with the capitalised ones on the JVM).
val azulOscuro = AzulOscuro
val azulMedio  = AzulMedio
val azulClaro  = AzulClaro
val dorado     = Dorado
val blanco     = Blanco
val grisTexto  = GrisTexto
val verde      = Verde
val rojo       = Rojo

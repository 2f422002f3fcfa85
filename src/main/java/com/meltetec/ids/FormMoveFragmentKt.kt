@file:JvmName("FormMoveFragmentKt")

package com.meltetec.ids

/**
 * Same bundle keys and warning text as FormLogFragmentKt, each private to its own file.
 */
private const val ARG_PARAM1 = "batchExtra"
private const val ARG_PARAM2 = "proceso"
private const val textMsj = "Esta operación tiene efecto inmediato y NO SE PUEDE DESHACER"

@file:JvmName("FormLogFragmentKt")

package com.meltetec.ids

/**
 * These keys match the literals used by FormLogFragment.newInstance and onCreateDialog.
 */
private const val ARG_PARAM1 = "batchExtra"
private const val ARG_PARAM2 = "proceso"
private const val textMsj = "Esta operación tiene efecto inmediato y NO SE PUEDE DESHACER"

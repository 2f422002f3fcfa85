/*
 * Wraps a single manufacturing_order integer, the same shape as POSTrefreshJSON.
 */
package com.meltetec.ids.data

data class POSTstateJSON (
    var manufacturing_order:Int
) {}

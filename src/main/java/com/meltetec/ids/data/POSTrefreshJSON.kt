/*
 * Wraps a single manufacturing_order integer, the same shape as POSTstateJSON.
 */
package com.meltetec.ids.data

data class POSTrefreshJSON (
    var manufacturing_order: Int
) {}

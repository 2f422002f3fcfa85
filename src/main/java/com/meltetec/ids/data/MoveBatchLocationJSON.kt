/*
 * Pairs a batch id with a nested MoveLocationJSON and stock and unit amounts.
 */
package com.meltetec.ids.data

data class MoveBatchLocationJSON (
    var id: Int,
    var stock: Double,
    var units: Double,
    var batch: Int,
    var location: MoveLocationJSON
)

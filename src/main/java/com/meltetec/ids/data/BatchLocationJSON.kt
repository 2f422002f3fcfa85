/*
 * Mutable data record that pairs integer batch and location values with stock and units amounts.
 */
package com.meltetec.ids.data

data class BatchLocationJSON(
    var id: Int,
    var stock: Double,
    var units: Double,
    var batch: Int,
    var location: Int)

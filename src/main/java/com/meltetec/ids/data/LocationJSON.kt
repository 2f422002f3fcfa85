/*
 * Plain data holder for one location record: identifiers, status flags, counts, several unit and
 * stock totals, and a parent id in father.
 */
package com.meltetec.ids.data

/**
 * Every field is mutable except customer_count, and children is held as one String.
 */
data class LocationJSON(
    var location: Int,
    var reference: String,
    var name: String,
    var path: String,
    var type_of: String,
    var scrap: Boolean,
    var return_product: Boolean,
    var no_stock: Boolean,
    var active: Boolean,
    var localization: String,
    var barcode: String,
    var batch_count: Int,
    val customer_count: Int,
    var father: Int,
    var units: Double,
    var stock: Double,
    var units_j: Double,
    var stock_j: Double,
    var units_p: Double,
    var stock_p: Double,
    var company: Int,
    var centre: Int,
    var children: String
)

/*
 * Mutable customer record holding counts plus several stock and units totals; as a data class, its
 * equality and copy cover all twelve fields.
 */
package com.meltetec.ids.data

data class CustomerJSON(
    var customer: Int,
    var corporate_name: String,
    var batch_count: Int,
    var location_count: Int,
    var units: Double,
    var stock: Double,
    var units_j: Double,
    var stock_j: Double,
    var units_p: Double,
    var stock_p: Double,
    var company: Int,
    var products: String
)

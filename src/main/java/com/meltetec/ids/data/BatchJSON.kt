/*
 * Holds one batch record as flat constructor properties: Int ids for the company, customer,
 * supplier, product and formula, Double quantities and prices, and dates, names and locations kept
 * as String.
 */
package com.meltetec.ids.data

/**
 * Equality, hashCode and copy cover all 39 fields; every field except expired_days is var and can
 * change after construction.
 */
data class BatchJSON(
    var batch: Int,
    var batch_text: String,
    var batch_year: String,
    var status: String,
    var status_display: String,
    var entry_date: String,
    var salt_entry_date: String,
    var customer_name: String,
    var supplier_name: String,
    var product_name: String,
    var short_name: String,
    var product_group_type: String,
    var type_of_product: String,
    var formula: Int,
    var units: Double,
    var stock: Double,
    var units_nc: Double,
    var units_nc_entry: Double,
    var slot_date_limit: String,
    val expired_days: Int,
    var state: String,
    var last_state: Boolean,
    var permanencia: Int,
    var units_real: Double,
    var stock_real: Double,
    var units_nc_real: Double,
    var slaughter_batches: String,
    var locations: String,
    var last_location: String,
    var last_expedition: String,
    var units_exp: Double,
    var notes: String,
    var price_storage: Double,
    var almac: Double,
    var manufacturing_order: Int,
    var company: Int,
    var customer: Int,
    var supplier: Int,
    var product: Int
)
